package javax.jmi.reflect;

import java.util.Collection;

/**
 * Stand-in for the host's extended JMI package proxy.
 */
public interface RefPackage extends RefBaseObject {

  /** The class proxies of this package. */
  Collection<RefClass> refGetAllClasses();

  /** The nested package proxies of this package. */
  Collection<RefPackage> refGetAllPackages();
}
