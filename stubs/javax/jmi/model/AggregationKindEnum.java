package javax.jmi.model;

/**
 * Stand-in for the host's enumeration AggregationKindEnum.
 */
public enum AggregationKindEnum {
}
