package aquintos.utilities.concurrent;

/**
 * Stand-in for the host's callable: computes a result and may throw an exception of type
 * {@code E}.
 */
@FunctionalInterface
public interface ICallable<T, E extends Exception> {

  T call() throws E;
}
