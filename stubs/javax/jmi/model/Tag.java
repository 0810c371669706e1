package javax.jmi.model;

/**
 * Stand-in for the host's type Tag.
 */
public interface Tag {
}
