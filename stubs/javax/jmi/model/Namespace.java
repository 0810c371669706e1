package javax.jmi.model;

import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the host's MOF namespace: a model element that contains other model elements.
 */
public interface Namespace extends ModelElement {

  /** The contained model elements. */
  @SuppressWarnings("rawtypes")
  List getContents();

  /** The {@link Import}s that import this namespace. */
  Collection<?> getImporter();
}
