package vi.mdf.nodsl.modeling.richtext;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.impl.MDFRichText;

/**
 * Stand-in for the host's map from rich text UUID to the places (owner and attribute) where the
 * rich text is used.
 */
public class RichTextToOwnerToAttributeMapping {

  private final Map<String, Set<OwnerToAttributeMapping>> _mappings = new HashMap<>();

  /** Records one place where the rich text with the given UUID is used. */
  public void add(String richTextUUID, OwnerToAttributeMapping mapping) {
    _mappings.computeIfAbsent(richTextUUID, k -> new LinkedHashSet<>()).add(mapping);
  }

  /** Whether a place is recorded for the given rich text. */
  public boolean hasMapping(MDFRichText richText) {
    return _mappings.containsKey(richText.getUUID());
  }
}
