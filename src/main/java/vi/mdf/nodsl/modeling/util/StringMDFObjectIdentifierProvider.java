/*
 * Adapts IIdentifierProvider for model objects: getIdentifier simply delegates to the subclass's
 * string extraction.
 */
package vi.mdf.nodsl.modeling.util;

import aquintos.utilities.collections.IIdentifierProvider;

import ru.novosoft.mdf.ext.MDFObject;

public abstract class StringMDFObjectIdentifierProvider implements IIdentifierProvider<MDFObject, String>
{
	@Override
	public String getIdentifier(MDFObject artifact)
	{
		return getIdentifierString(artifact);
	}
	
	protected abstract String getIdentifierString(MDFObject object);
}
