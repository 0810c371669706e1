package vi.mdf.nodsl.modeling.util.context;

import aquintos.mmregistry.IMetamodelIdentifier;

/**
 * Model context used to operate on the legacy model.<br>
 *
 * It keeps the context ID that it replaces, see {@link #getOriginalContext()}.
 */
public class GLegacyModelContext extends GModelContext {

	/**
	 * Set only by the constructor; no setter exists.
	 */
	private String _originalContext;

	public GLegacyModelContext(String originalContext, String id, IMetamodelIdentifier metamodelIdentifier) {
		super(id, metamodelIdentifier);
		_originalContext = originalContext;
	}

	/**
	 * @category Legacy model support
	 * @return Context ID that is replaced by legacy context
	 */
	public String getOriginalContext() {
		return _originalContext;
	}

	/**
	 * @category Legacy model support
	 *
	 * @see vi.mdf.nodsl.modeling.util.context.GModelContext#getId()
	 */
	@Override
	public String getId() {
		// Returns this context's own ID, not the original one; read that through
		// getOriginalContext.
		return super.getId();
	}

}
