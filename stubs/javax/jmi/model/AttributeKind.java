package javax.jmi.model;

/**
 * Stand-in for the host's type AttributeKind.
 */
public interface AttributeKind {
}
