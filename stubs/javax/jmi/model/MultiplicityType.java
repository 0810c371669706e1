package javax.jmi.model;

/**
 * Stand-in for the host's type MultiplicityType.
 */
public interface MultiplicityType {
}
