package javax.jmi.model;

/**
 * Stand-in for the host's type Namespace.
 */
public interface Namespace {
}
