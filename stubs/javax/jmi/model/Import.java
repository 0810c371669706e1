package javax.jmi.model;

/**
 * Stand-in for the host's MOF import; its container is the importing namespace.
 */
public interface Import extends ModelElement {
}
