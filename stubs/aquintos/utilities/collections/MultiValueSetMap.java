package aquintos.utilities.collections;

/**
 * Stand-in for the host's type MultiValueSetMap.
 */
public interface MultiValueSetMap<T, U> {
}
