package aquintos.utilities;

/**
 * Stand-in for the host's class Pair.
 */
public class Pair<T, U> {
}
