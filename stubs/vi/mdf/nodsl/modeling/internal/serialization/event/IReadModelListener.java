package vi.mdf.nodsl.modeling.internal.serialization.event;

/**
 * Stand-in for the host's type IReadModelListener.
 */
public interface IReadModelListener {
}
