package javax.jmi.model;

/**
 * Stand-in for the host's type AssociationEnd.
 */
public interface AssociationEnd {
}
