package javax.jmi.model;

/**
 * Stand-in for the host's MOF association end.
 */
public interface AssociationEnd extends ModelElement {

  Classifier getType();

  MultiplicityType getMultiplicity();

  AggregationKindEnum getAggregation();

  /** The other end of the (binary) association. */
  AssociationEnd otherEnd();
}
