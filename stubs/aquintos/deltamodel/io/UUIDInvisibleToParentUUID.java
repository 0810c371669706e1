package aquintos.deltamodel.io;

import java.util.Objects;

/**
 * Stand-in for the host's pair of the UUID of an object the user may not see and the UUID of its
 * parent (null if unknown).
 */
public final class UUIDInvisibleToParentUUID {

  private final String _uuidInvisible;

  private final String _parentUUID;

  public UUIDInvisibleToParentUUID(String uuidInvisible, String parentUUID) {
    _uuidInvisible = uuidInvisible;
    _parentUUID = parentUUID;
  }

  public String getUUIDInvisible() {
    return _uuidInvisible;
  }

  public String getParentUUID() {
    return _parentUUID;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof UUIDInvisibleToParentUUID)) {
      return false;
    }
    UUIDInvisibleToParentUUID other = (UUIDInvisibleToParentUUID) obj;
    return Objects.equals(_uuidInvisible, other._uuidInvisible)
        && Objects.equals(_parentUUID, other._parentUUID);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_uuidInvisible, _parentUUID);
  }

  @Override
  public String toString() {
    return _uuidInvisible + " in " + _parentUUID;
  }
}
