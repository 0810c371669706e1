package javax.jmi.model;

/**
 * Stand-in for the host's type MofPackage.
 */
public interface MofPackage {
}
