package vi.mdf.nodsl.modeling.collection;

/**
 * Stand-in for the host's type IVolatileRelationCollectionChangeListener.
 */
public interface IVolatileRelationCollectionChangeListener {
}
