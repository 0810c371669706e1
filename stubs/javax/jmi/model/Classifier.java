package javax.jmi.model;

/**
 * Stand-in for the host's type Classifier.
 */
public interface Classifier {
}
