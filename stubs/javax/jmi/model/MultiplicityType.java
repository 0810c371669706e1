package javax.jmi.model;

/**
 * Stand-in for the host's MOF multiplicity.
 */
public interface MultiplicityType {

  /** The upper bound, -1 for unbounded. */
  int getUpper();

  boolean isOrdered();
}
