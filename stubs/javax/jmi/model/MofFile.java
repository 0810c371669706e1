package javax.jmi.model;

/**
 * Stand-in for the host's type MofFile.
 */
public interface MofFile {
}
