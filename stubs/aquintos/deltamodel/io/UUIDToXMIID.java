package aquintos.deltamodel.io;

import java.util.Objects;

/**
 * Stand-in for the host's pair of an object's UUID and XMI ID.
 */
public final class UUIDToXMIID {

  private final String _uuid;

  private final String _xmiid;

  public UUIDToXMIID(String uuid, String xmiid) {
    _uuid = uuid;
    _xmiid = xmiid;
  }

  public String getUuid() {
    return _uuid;
  }

  public String getXmiid() {
    return _xmiid;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof UUIDToXMIID)) {
      return false;
    }
    UUIDToXMIID other = (UUIDToXMIID) obj;
    return Objects.equals(_uuid, other._uuid) && Objects.equals(_xmiid, other._xmiid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_uuid, _xmiid);
  }

  @Override
  public String toString() {
    return _uuid + "=" + _xmiid;
  }
}
