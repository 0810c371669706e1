package javax.jmi.model;

/**
 * Stand-in for the host's MOF visibility kinds.
 */
public enum VisibilityKindEnum implements VisibilityKind {
  PUBLIC_VIS,
  PROTECTED_VIS
}
