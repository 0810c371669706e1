package aquintos.mdf.exception;

/**
 * Stand-in for the host's exception InvisibleArtifactException.
 */
public class InvisibleArtifactException extends RuntimeException {
}
