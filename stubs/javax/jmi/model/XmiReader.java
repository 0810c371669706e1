package javax.jmi.model;

/**
 * Stand-in for the host's type XmiReader.
 */
public interface XmiReader {
}
