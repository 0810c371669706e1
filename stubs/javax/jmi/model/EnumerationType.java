package javax.jmi.model;

/**
 * Stand-in for the host's type EnumerationType.
 */
public interface EnumerationType {
}
