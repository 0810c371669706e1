/*
 * Pairs an owning model object with the rich texts found on it, keyed by attribute key. The
 * collector reads both to build storable rich texts.
 */
package vi.mdf.nodsl.modeling.util.filesupport.importexport.richtext;

import java.util.HashMap;
import java.util.Map;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.AttributeKey;
import ru.novosoft.mdf.impl.MDFRichText;

/**
 * Container for transferring mdfobjects and their corresponding rich texts to the fileexportimport code.
 */
class StorableRichTextTransferData
{
   private final Map<AttributeKey, MDFRichText> _storableRichTexts = new HashMap<>();
   private MDFObject _owner;

   StorableRichTextTransferData(MDFObject owner, Map<AttributeKey, MDFRichText> richTexts)
   {
      // Copies the given entries into this object's own map, so later changes to the caller's map
      // are not seen here.
      _storableRichTexts.putAll(richTexts);
      _owner = owner;
   }

   Map<AttributeKey, MDFRichText> getStorableRichTexts()
   {
      // Returns the internal map itself, so callers that modify it change this object's content.
      return _storableRichTexts;
   }

   MDFObject getOwner()
   {
      return _owner;
   }
}
