package vi.mdf.nodsl.modeling.util.checkout.model;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Lets callers choose the root object for a given MDFObject during checkout.
 */
public interface ICheckoutRootProvider {
	/**
	 * Returns the root object for given mdfobject. Null may be returned, if
	 * there is no specific root.
	 * 
	 * @param mdfObject
	 *            - the current {@link MDFObject}
	 * @return the root object, or null
	 */
	MDFObject rootFor(MDFObject mdfObject);
}
