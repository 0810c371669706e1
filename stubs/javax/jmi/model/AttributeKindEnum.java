package javax.jmi.model;

/**
 * Stand-in for the host's enumeration AttributeKindEnum.
 */
public enum AttributeKindEnum {
}
