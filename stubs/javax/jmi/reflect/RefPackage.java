package javax.jmi.reflect;

/**
 * Stand-in for the host's type RefPackage.
 */
public interface RefPackage {
}
