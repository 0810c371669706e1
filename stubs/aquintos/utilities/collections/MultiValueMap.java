package aquintos.utilities.collections;

/**
 * Stand-in for the host's class MultiValueMap.
 */
public class MultiValueMap<T, U> {
}
