package vi.mdf.nodsl.modeling.internal.iterator;

/**
 * Stand-in for the host's iterable over model elements (e.g. the artifacts of reuse units).
 */
public interface IIterableWithSet<T> extends Iterable<T> {
}
