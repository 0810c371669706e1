package vi.mdf.nodsl.modeling.util.listener;

import aquintos.core.mm.container.IModelChangeVisitor;

import java.util.Map;

/**
 * An exception merging any other exceptions thrown by a delegate.
 *
 */
public class DelegateException extends RuntimeException {

  /**
   * UID.
   */
  private static final long serialVersionUID = 5254872414826669159L;

  /** The exceptions. */
  private Map<IModelChangeVisitor<Object>, RuntimeException> _exceptions;

  /**
   * Construct a new DelegateException.
   *
   * @param exceptions the exceptions
   */
  public DelegateException(Map<IModelChangeVisitor<Object>, RuntimeException> exceptions) {
    // Keeps the given map, keyed by each visitor that threw during a delegated call, with the
    // exception it threw.
    _exceptions = exceptions;
  }

  /**
   * Get the caught exceptions.
   *
   * @return the exceptions
   */
  public Map<IModelChangeVisitor<Object>, RuntimeException> getDelegated() {
    // Returns the same map instance that was passed to the constructor.
    return _exceptions;
  }
}
