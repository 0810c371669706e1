package javax.jmi.model;

/**
 * Stand-in for the host's MOF package.
 */
public interface MofPackage extends Namespace {

  /** The namespace URI of the package. */
  String getNsURI();
}
