/*
 * Callback that decides, from owner, attribute name and rich text, whether that rich text is
 * added.
 */
package vi.mdf.nodsl.modeling.util.richtext;

import com.vector.annotations.obfuscation.Keep;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFRichText;

@Keep
public interface IRichTextFilter
{
  boolean addRichText(MDFObject owner, String attributeName, MDFRichText richText);
}
