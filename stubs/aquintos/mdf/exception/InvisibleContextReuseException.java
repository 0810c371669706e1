package aquintos.mdf.exception;

/**
 * Stand-in for the host's exception InvisibleContextReuseException.
 */
public class InvisibleContextReuseException extends RuntimeException {
}
