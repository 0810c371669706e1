package javax.jmi.reflect;

/**
 * Stand-in for the host's extended JMI reflective object: a model object.
 */
public interface RefObject {
}
