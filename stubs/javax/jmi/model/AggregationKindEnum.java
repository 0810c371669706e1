package javax.jmi.model;

/**
 * Stand-in for the host's MOF aggregation kind of an association end.
 */
public enum AggregationKindEnum {
  NONE,
  COMPOSITE
}
