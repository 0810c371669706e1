package aquintos.mdf.exception;

/**
 * Stand-in for the host's exception of a type change that relative revisions do not allow.
 */
public class MDFTypeChangeRelativeRevisionNotAllowedException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public MDFTypeChangeRelativeRevisionNotAllowedException(String message) {
    super(message);
  }
}
