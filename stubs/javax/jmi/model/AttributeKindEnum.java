package javax.jmi.model;

/**
 * Stand-in for the host's kinds of model attributes.
 */
public enum AttributeKindEnum implements AttributeKind {
  /** A plain attribute of the element. */
  ELEMENT_ATTRIBUTE,
  /** The UUID attribute. */
  UUID_ATTRIBUTE,
  /** The XMI-ID attribute. */
  XMIID_ATTRIBUTE,
  /** An attribute belonging to the version of an element. */
  VERSION_ATTRIBUTE,
  /** A version attribute that stays changeable after finalization. */
  NON_FINALIZABLE_VERSION_ATTRIBUTE,
  /** An attribute belonging to the configuration (context) of an element. */
  CONFIGURATION_ATTRIBUTE,
  /** A configuration attribute that stays changeable after finalization. */
  NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE
}
