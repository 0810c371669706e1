package aquintos.utilities.concurrent;

/**
 * Stand-in for the host's callable with an input: the caller sets the input before each call.
 */
public abstract class CallableAdapter<T, I, E extends Exception> implements ICallable<T, E> {

  /** The input of the next call. */
  protected I _input;

  public void setInput(I input) {
    _input = input;
  }
}
