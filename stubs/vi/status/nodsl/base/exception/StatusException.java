package vi.status.nodsl.base.exception;

/**
 * Stand-in for the host's exception StatusException.
 */
public class StatusException extends RuntimeException {
}
