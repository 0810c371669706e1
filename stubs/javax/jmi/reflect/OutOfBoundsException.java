package javax.jmi.reflect;

/**
 * Stand-in for the host's JMI exception thrown when an index into a reflective list is out of
 * bounds.
 */
public class OutOfBoundsException extends RuntimeException {

  private static final long serialVersionUID = 1L;
}
