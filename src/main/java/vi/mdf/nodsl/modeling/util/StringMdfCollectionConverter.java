/*
 * Specializes CollectionConverter for model objects keyed by string identifiers, passing the
 * collection and identifier provider straight to the superclass.
 */
package vi.mdf.nodsl.modeling.util;

import aquintos.utilities.collections.CollectionConverter;
import aquintos.utilities.collections.IIdentifierProvider;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;

public class StringMdfCollectionConverter extends CollectionConverter<MDFObject, String>
{
	public StringMdfCollectionConverter(Collection<MDFObject> collection, IIdentifierProvider<MDFObject, String> identifier)
	{
		super(collection, identifier);
	}
}
