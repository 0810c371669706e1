package javax.jmi.model;

/**
 * Stand-in for the host's type Attribute.
 */
public interface Attribute {
}
