package aquintos.utilities.collections;

/**
 * Stand-in for the host's class NonUniqueValueMultiValueMap.
 */
public class NonUniqueValueMultiValueMap<T, U> {
}
