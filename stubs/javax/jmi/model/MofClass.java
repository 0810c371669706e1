package javax.jmi.model;

/**
 * Stand-in for the host's type MofClass.
 */
public interface MofClass {
}
