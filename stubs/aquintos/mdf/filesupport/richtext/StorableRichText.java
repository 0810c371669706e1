package aquintos.mdf.filesupport.richtext;

import java.util.Objects;

import ru.novosoft.mdf.impl.AttributeKey;
import ru.novosoft.mdf.impl.MDFRichText;

/**
 * Stand-in for the host's rich text to be stored: the rich text, the attribute holding it and the
 * UUID of its owner. Equal when all three are equal.
 */
public class StorableRichText {

  private final MDFRichText _richText;
  private final AttributeKey _attributeKey;
  private final String _ownerUUID;

  public StorableRichText(MDFRichText richText, AttributeKey attributeKey, String ownerUUID) {
    _richText = richText;
    _attributeKey = attributeKey;
    _ownerUUID = ownerUUID;
  }

  public MDFRichText getRichText() {
    return _richText;
  }

  /** The UUID of the rich text. */
  public String getRichTextUUID() {
    return _richText.getUUID();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof StorableRichText)) {
      return false;
    }
    StorableRichText other = (StorableRichText) obj;
    return Objects.equals(_richText, other._richText) && Objects.equals(_attributeKey, other._attributeKey)
        && Objects.equals(_ownerUUID, other._ownerUUID);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_richText, _attributeKey, _ownerUUID);
  }
}
