package javax.jmi.model;

/**
 * Stand-in for the host's type Import.
 */
public interface Import {
}
