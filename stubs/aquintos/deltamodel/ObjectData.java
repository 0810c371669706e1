package aquintos.deltamodel;

import java.util.Objects;

/**
 * Stand-in for the host's data of a removed object: its UUID and XMI ID, and whether the access
 * check was disabled when it was removed.
 */
public class ObjectData {

  private final String _uuid;

  private final String _xmiid;

  private final boolean _disabledCheckAccess;

  public ObjectData(String uuid, String xmiid) {
    this(uuid, xmiid, false);
  }

  public ObjectData(String uuid, String xmiid, boolean disabledCheckAccess) {
    _uuid = uuid;
    _xmiid = xmiid;
    _disabledCheckAccess = disabledCheckAccess;
  }

  public String getUuid() {
    return _uuid;
  }

  public String getXmiid() {
    return _xmiid;
  }

  public boolean isDisabledCheckAccess() {
    return _disabledCheckAccess;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ObjectData)) {
      return false;
    }
    ObjectData other = (ObjectData) obj;
    return _disabledCheckAccess == other._disabledCheckAccess && Objects.equals(_uuid, other._uuid)
        && Objects.equals(_xmiid, other._xmiid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_uuid, _xmiid, _disabledCheckAccess);
  }

  @Override
  public String toString() {
    return "ObjectData[" + _uuid + ", " + _xmiid + "]";
  }
}
