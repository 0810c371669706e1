package javax.jmi.model;

/**
 * Stand-in for the host's MOF feature.
 */
public interface Feature extends ModelElement {

  VisibilityKind getVisibility();
}
