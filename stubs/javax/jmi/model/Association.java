package javax.jmi.model;

/**
 * Stand-in for the host's type Association.
 */
public interface Association {
}
