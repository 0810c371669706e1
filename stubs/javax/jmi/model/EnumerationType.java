package javax.jmi.model;

import java.util.List;

/**
 * Stand-in for the host's MOF enumeration type.
 */
public interface EnumerationType extends Classifier {

  /** The literals (strings) of the enumeration. */
  @SuppressWarnings("rawtypes")
  List getLabels();

  /** The national-language (display) name of the given literal. */
  String refNLSName(String label);
}
