package vi.status.nodsl.base.exception;

import org.eclipse.core.runtime.IStatus;

/**
 * Stand-in for the host's exception that carries a status (e.g. the not OK result of an
 * operation) to a caller that reports it.
 */
public class StatusException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final transient IStatus _status;

  public StatusException(IStatus status) {
    super(status == null ? null : status.getMessage(), status == null ? null : status.getException());
    _status = status;
  }

  public IStatus getStatus() {
    return _status;
  }
}
