package javax.jmi.reflect;

/**
 * Stand-in for the host's exception OutOfBoundsException.
 */
public class OutOfBoundsException extends RuntimeException {
}
