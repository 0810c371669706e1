package javax.jmi.model;

/**
 * Stand-in for the host's enumeration VisibilityKindEnum.
 */
public enum VisibilityKindEnum {
}
