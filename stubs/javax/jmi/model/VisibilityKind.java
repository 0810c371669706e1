package javax.jmi.model;

/**
 * Stand-in for the host's type VisibilityKind.
 */
public interface VisibilityKind {
}
