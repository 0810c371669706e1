package javax.jmi.model;

/**
 * Stand-in for the host's MOF reference: the navigable side of an association on a class.
 */
public interface Reference extends StructuralFeature {

  /** The association end this reference navigates to. */
  AssociationEnd getReferencedEnd();
}
