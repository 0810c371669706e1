package aquintos.utilities.collections;

/**
 * Stand-in for the host's class Triple.
 */
public class Triple<T, U, V> {
}
