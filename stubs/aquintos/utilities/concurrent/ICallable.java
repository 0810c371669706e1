package aquintos.utilities.concurrent;

/**
 * Stand-in for the host's type ICallable.
 */
public interface ICallable<T, U> {
}
