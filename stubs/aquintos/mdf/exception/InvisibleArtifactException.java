package aquintos.mdf.exception;

/**
 * Stand-in for the host's exception of an access to an artifact (object or proxy) the user may not
 * see.
 */
public class InvisibleArtifactException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public InvisibleArtifactException(Object artifact) {
    super("Invisible artifact: " + artifact); //$NON-NLS-1$
  }
}
