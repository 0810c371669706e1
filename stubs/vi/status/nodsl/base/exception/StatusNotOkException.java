package vi.status.nodsl.base.exception;

import org.eclipse.core.runtime.IStatus;

/**
 * Stand-in for the host's exception for an operation that ended with a status that is not OK;
 * it takes the message and exception of that status.
 */
public class StatusNotOkException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public StatusNotOkException(IStatus status) {
    super(status.getMessage(), status.getException());
  }
}
