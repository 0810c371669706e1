package vi.mdf.nodsl.modeling.richtext;

import java.util.Objects;

import ru.novosoft.mdf.impl.AttributeKey;

/**
 * Stand-in for the host's record of where a rich text is used: the UUID of the owning artifact
 * and the attribute holding it. A value class.
 */
public final class OwnerToAttributeMapping {

  private final String _ownerUUID;
  private final AttributeKey _attribute;

  public OwnerToAttributeMapping(String ownerUUID, AttributeKey attribute) {
    _ownerUUID = ownerUUID;
    _attribute = attribute;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof OwnerToAttributeMapping)) {
      return false;
    }
    OwnerToAttributeMapping other = (OwnerToAttributeMapping) obj;
    return Objects.equals(_ownerUUID, other._ownerUUID) && Objects.equals(_attribute, other._attribute);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_ownerUUID, _attribute);
  }

  @Override
  public String toString() {
    return _ownerUUID + "." + _attribute;
  }
}
