package com.elredor.generalStore.model;

/**
 * Stand-in for the host's description of the protected object an illegal model access failed
 * on (see {@link GIllegalModelAccessException#getProtectedObjectInfo()}): its UUID and the name of
 * its metaclass.
 */
public class ProtectedObjectInfo {

  private final String _uuid;
  private final String _mofClassName;

  public ProtectedObjectInfo(String uuid, String mofClassName) {
    _uuid = uuid;
    _mofClassName = mofClassName;
  }

  public String getUUID() {
    return _uuid;
  }

  public String getMofClassName() {
    return _mofClassName;
  }

  @Override
  public String toString() {
    return _mofClassName + " [" + _uuid + "]";
  }
}
