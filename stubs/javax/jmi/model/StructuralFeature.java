package javax.jmi.model;

/**
 * Stand-in for the host's MOF structural feature (attribute or reference).
 */
public interface StructuralFeature extends Feature {

  Classifier getType();

  MultiplicityType getMultiplicity();
}
