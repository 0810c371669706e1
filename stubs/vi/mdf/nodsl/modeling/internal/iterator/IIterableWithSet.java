package vi.mdf.nodsl.modeling.internal.iterator;

/**
 * Stand-in for the host's type IIterableWithSet.
 */
public interface IIterableWithSet<T> {
}
