package javax.jmi.reflect;

/**
 * Stand-in for the host's extended JMI reflective object: a model object (or a metamodel element)
 * with identity, name, values and lock state.
 */
public interface RefObject extends RefBaseObject {

  /** The XMI-ID of the object. */
  String getXMIID();

  /** The UUID of the object. */
  String getUUID();

  /** The name of the object's element type. */
  String refGetType();

  /** The name of the element (its name attribute). */
  String refGetElementName();

  /** The value of the named attribute or reference. */
  Object refGetValue(String featureName);

  boolean refIsRemoved();

  /** Whether the object was created and not yet stored in the repository. */
  boolean refIsNewObject();

  boolean refIsLockedByAnyUser();

  boolean refIsLockedByCurrentUser();

  boolean refIsSharedLockedByOtherUser();
}
