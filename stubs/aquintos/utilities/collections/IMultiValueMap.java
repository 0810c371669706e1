package aquintos.utilities.collections;

/**
 * Stand-in for the host's class IMultiValueMap.
 */
public class IMultiValueMap<T, U> {
}
