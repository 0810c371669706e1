package com.elredor.generalStore.model;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's exception for a change of a protected (checked in, locked or
 * otherwise not modifiable) model object; it describes the protected object.
 */
public class GIllegalModelAccessException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final transient ProtectedObjectInfo _protectedObjectInfo;

  /** The info of the protected object is taken from it at once; a null object gives no info. */
  public GIllegalModelAccessException(String message, MDFObject protectedObject) {
    super(message);
    _protectedObjectInfo = protectedObject == null ? null
        : new ProtectedObjectInfo(protectedObject.getUUID(), protectedObject.mdfGetQualifiedType());
  }

  /** The protected object the access failed on, or null if unknown. */
  public ProtectedObjectInfo getProtectedObjectInfo() {
    return _protectedObjectInfo;
  }
}
