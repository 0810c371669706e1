package javax.jmi.model;

/**
 * Stand-in for the host's type StructuralFeature.
 */
public interface StructuralFeature {
}
