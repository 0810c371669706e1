package vi.mdf.nodsl.modeling.util.binarydelta;

import aquintos.mdf.filesupport.richtext.StorableRichText;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * interface to provide a list of storable rich-text
 */
public interface IStorableRichTextProvider
{
	/**
	 * @param elements
	 * @param outermostPackage
	 * @return
	 */
	Collection<StorableRichText> get(Collection<MDFObject> elements, MDFOutermostPackage outermostPackage);
}
