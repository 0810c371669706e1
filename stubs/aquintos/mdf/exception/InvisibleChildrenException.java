package aquintos.mdf.exception;

/**
 * Stand-in for the host's exception InvisibleChildrenException.
 */
public class InvisibleChildrenException extends RuntimeException {
}
