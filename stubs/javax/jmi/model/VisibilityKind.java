package javax.jmi.model;

/**
 * Stand-in for the host's MOF visibility kind; its values are the {@link VisibilityKindEnum}
 * constants.
 */
public interface VisibilityKind {
}
