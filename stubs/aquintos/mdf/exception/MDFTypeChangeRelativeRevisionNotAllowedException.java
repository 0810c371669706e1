package aquintos.mdf.exception;

/**
 * Stand-in for the host's exception MDFTypeChangeRelativeRevisionNotAllowedException.
 */
public class MDFTypeChangeRelativeRevisionNotAllowedException extends RuntimeException {
}
