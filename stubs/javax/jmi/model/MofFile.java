package javax.jmi.model;

/**
 * Stand-in for the host's metaclass of serializable file elements.
 */
public interface MofFile extends MofClass {
}
