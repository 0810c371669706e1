package javax.jmi.model;

/**
 * Stand-in for the host's MOF attribute.
 */
public interface Attribute extends StructuralFeature {
}
