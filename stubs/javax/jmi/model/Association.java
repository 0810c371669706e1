package javax.jmi.model;

/**
 * Stand-in for the host's MOF association; its contents hold its {@link AssociationEnd}s.
 */
public interface Association extends Classifier {
}
