package javax.jmi.model;

import java.util.List;

/**
 * Stand-in for the host's MOF classifier.
 */
public interface Classifier extends Namespace {

  /** The direct supertypes. */
  List<MofClass> getSupertypes();
}
