package javax.jmi.model;

/**
 * Stand-in for the host's kind of a model attribute; its values are the {@link AttributeKindEnum}
 * constants.
 */
public interface AttributeKind {
}
