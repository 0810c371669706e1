package javax.jmi.model;

import java.util.List;

import javax.jmi.reflect.RefObject;

/**
 * Stand-in for the host's MOF model element: the base of all metamodel elements.
 */
public interface ModelElement extends RefObject {

  String getName();

  /** The namespace that contains this element, or null. */
  Namespace getContainer();

  /** The {@link Tag}s attached to this element. */
  @SuppressWarnings("rawtypes")
  List getTag();

  /** The national-language (display) name of this element. */
  String refNLSName();
}
