package aquintos.utilities;

/**
 * Stand-in for the host's class LRUCache.
 */
public class LRUCache<T, U> {
}
