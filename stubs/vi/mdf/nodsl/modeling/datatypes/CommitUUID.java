package vi.mdf.nodsl.modeling.datatypes;

import java.util.Objects;

/**
 * Stand-in for the host's attribute value type holding the UUID of a commit. A value class; its
 * string form is the UUID.
 */
public final class CommitUUID implements IMDFPrimitiveType {

  private final String _uuid;

  public CommitUUID(String uuid) {
    _uuid = uuid;
  }

  @Override
  public String convertToString() {
    return _uuid;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof CommitUUID && Objects.equals(_uuid, ((CommitUUID) obj)._uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(_uuid);
  }

  @Override
  public String toString() {
    return _uuid;
  }
}
