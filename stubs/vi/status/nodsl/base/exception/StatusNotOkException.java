package vi.status.nodsl.base.exception;

/**
 * Stand-in for the host's exception StatusNotOkException.
 */
public class StatusNotOkException extends RuntimeException {
}
