package javax.jmi.model;

import java.util.Collection;

/**
 * Stand-in for the host's MOF class: the metaclass of model objects.
 */
public interface MofClass extends Classifier {

  boolean isAbstract();

  /** The direct subtypes. */
  Collection<MofClass> getSubtypes();

  /** The typed elements (attributes, references, association ends) whose type is this class. */
  Collection<?> getTypedElements();
}
