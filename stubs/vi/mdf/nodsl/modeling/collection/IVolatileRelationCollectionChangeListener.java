package vi.mdf.nodsl.modeling.collection;

/**
 * Stand-in for the host's listener to the changes of a volatile relation collection.
 */
public interface IVolatileRelationCollectionChangeListener {

  void notifyAdd(Object element);

  void notifyRemoved(Object element);
}
