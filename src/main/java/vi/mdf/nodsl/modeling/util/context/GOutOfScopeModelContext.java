package vi.mdf.nodsl.modeling.util.context;

import aquintos.mmregistry.IMetamodelIdentifier;

/**
*
* Model context that keeps the context ID it replaces, see {@link #getOriginalContext()}.
*
*/
public class GOutOfScopeModelContext extends GModelContext {

	/**
	 * MDFContextUtil.getOriginalContextId does not read this; it only unwraps GLegacyModelContext.
	 */
	private String _originalContext;

	/**
	 * The superclass keeps the replacing id; originalContext is only stored here.
	 */
	public GOutOfScopeModelContext(String originalContext, String id, IMetamodelIdentifier metamodelIdentifier) {
		super(id, metamodelIdentifier);
		_originalContext = originalContext;
	}

	/**
	 * @category Out of scope support
	 * @return Context ID that is replaced by out of scope context
	 */
	public String getOriginalContext() {
		return _originalContext;
	}

}
