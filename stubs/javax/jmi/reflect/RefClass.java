package javax.jmi.reflect;

/**
 * Stand-in for the host's type RefClass.
 */
public interface RefClass {
}
