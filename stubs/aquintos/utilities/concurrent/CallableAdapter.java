package aquintos.utilities.concurrent;

/**
 * Stand-in for the host's class CallableAdapter.
 */
public class CallableAdapter<T, U, V> {
}
