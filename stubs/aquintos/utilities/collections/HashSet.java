package aquintos.utilities.collections;

/**
 * Stand-in for the host's class HashSet.
 */
public class HashSet<T> {
}
