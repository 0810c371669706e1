package javax.jmi.model;

/**
 * Stand-in for the host's type Feature.
 */
public interface Feature {
}
