package javax.jmi.reflect;

import java.util.Collection;

/**
 * Stand-in for the host's extended JMI class proxy: the reflective access to all instances of a
 * metaclass.
 */
public interface RefClass extends RefBaseObject {

  /** All instances of the class and its subclasses. */
  @SuppressWarnings("rawtypes")
  Collection refAllOfType();
}
