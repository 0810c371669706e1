package javax.jmi.reflect;

/**
 * Stand-in for the host's extended JMI base of all reflective objects (model objects, class
 * proxies, packages).
 */
public interface RefBaseObject {

  /** The metaobject describing this object (for model objects and class proxies a MofClass). */
  RefObject refMetaObject();
}
