package aquintos.mdf.exception;

import org.eclipse.core.runtime.IStatus;

/**
 * Stand-in for the host's exception of a failed dynamic load; it carries the status of the
 * failure.
 */
public class DynamicLoadException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final IStatus _status;

  public DynamicLoadException(IStatus status) {
    super(status.getMessage(), status.getException());
    _status = status;
  }

  public IStatus getStatus() {
    return _status;
  }
}
