/*
 * Supplies the four column headers of a reuse unit info view by overriding the base class's header
 * hooks. Each header is a localized message looked up under an InvalidCoreBoundaryInfoViewCreator
 * key, and the constructor only forwards its arguments to the base class.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import vi.info.model.IDetailPage;
import vi.info.service.IMDFInfoModelFactory;

/**
 * Columns of the special info view.
 * 
 */
public class ReuseUnitSpecialInfoViewColumnData extends
		AbstractReuseUnitInfoViewColumnData {

	public ReuseUnitSpecialInfoViewColumnData(IDetailPage detailPage,
			IMDFInfoModelFactory mdfInfoModelFactory, String metaClass) {
		super(detailPage, mdfInfoModelFactory, metaClass);
	}

	/**
	 * The text is fetched from Messages on every call, not cached in a field.
	 */
	@Override
	protected String getParentChildArtifactColumnText() {
		return Messages
				.getString("InvalidCoreBoundaryInfoViewCreator.parentChildArtifactColumn");
	}

	@Override
	protected String getAffectedParentArtifactColumnText() {
		return Messages
				.getString("InvalidCoreBoundaryInfoViewCreator.parentArtifactColumn");
	}

	@Override
	protected String getParentCoreBoundaryColumnText() {
		return Messages
				.getString("InvalidCoreBoundaryInfoViewCreator.parentCoreBoundaryColumn");
	}

	@Override
	protected String getAffectedCoreBoundaryColumnText() {
		return Messages
				.getString("InvalidCoreBoundaryInfoViewCreator.affectedCoreBoundaryColumn");
	}

}
