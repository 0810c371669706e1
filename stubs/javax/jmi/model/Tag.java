package javax.jmi.model;

import java.util.List;

/**
 * Stand-in for the host's MOF tag: an identifier with string values attached to model elements.
 */
public interface Tag extends ModelElement {

  String getTagId();

  List<String> getValues();
}
