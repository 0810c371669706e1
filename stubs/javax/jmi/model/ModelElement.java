package javax.jmi.model;

/**
 * Stand-in for the host's type ModelElement.
 */
public interface ModelElement {
}
