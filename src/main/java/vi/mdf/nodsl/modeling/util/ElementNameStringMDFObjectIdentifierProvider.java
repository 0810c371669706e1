/*
 * Uses the object's element name, taken from refGetElementName, as its identifier string.
 */
package vi.mdf.nodsl.modeling.util;

import ru.novosoft.mdf.ext.MDFObject;

public class ElementNameStringMDFObjectIdentifierProvider extends StringMDFObjectIdentifierProvider {

	@Override
	public String getIdentifierString(final MDFObject object) {
		return object.refGetElementName();
	}
}
