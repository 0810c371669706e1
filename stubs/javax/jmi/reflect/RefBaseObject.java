package javax.jmi.reflect;

/**
 * Stand-in for the host's type RefBaseObject.
 */
public interface RefBaseObject {
}
