package aquintos.utilities.collections;

/**
 * Stand-in for the host's type AbstractMultiValueMap.
 */
public interface AbstractMultiValueMap<T, U, V> {
}
