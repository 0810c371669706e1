package aquintos.utilities.collections;

/**
 * Stand-in for the host's class CollectionConverter.
 */
public class CollectionConverter<T, U> {
}
