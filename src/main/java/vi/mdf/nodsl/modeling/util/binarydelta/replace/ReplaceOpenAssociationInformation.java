package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.deltamodel.IDeltamodelTransformation;

/**
 * Additional error handling information for the replace strategy.
 *
 */
public class ReplaceOpenAssociationInformation extends IDeltamodelTransformation.OpenAssociationInfo {

	/**
	 * Both flags are set once in the constructor and only read afterwards, so the instance cannot
	 * change.
	 */
	private final boolean _potentialLostTypeInstance;
	private final boolean _composite;

	/**
	 * token for additional information to be preserved during the conversion
	 *
	 * @param potentialLostTypeInstance
	 *            {@code true} if the artifact is a potentially lost type instance
	 * @param composite
	 *            {@code true} if the relation is a composite one
	 */
	public ReplaceOpenAssociationInformation(final boolean potentialLostTypeInstance, final boolean composite) {
		this._potentialLostTypeInstance = potentialLostTypeInstance;
		this._composite = composite;
	}

	/**
	 *
	 * @return {@code true} if the artifact is a potentially lost type instance
	 */
	public boolean isPotentialLostTypeInstance() {
		return this._potentialLostTypeInstance;
	}

	/**
	 *
	 * @return {@code true} if the relation is a composite one
	 */
	public boolean isComposite() {
		return this._composite;
	}
}
