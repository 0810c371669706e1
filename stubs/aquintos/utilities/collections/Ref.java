package aquintos.utilities.collections;

/**
 * Stand-in for the host's class Ref.
 */
public class Ref<T> {
}
