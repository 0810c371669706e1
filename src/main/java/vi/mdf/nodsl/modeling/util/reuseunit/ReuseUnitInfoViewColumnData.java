/*
 * Supplies the localized column headings for a reuse unit info view by overriding four text hooks
 * of AbstractReuseUnitInfoViewColumnData. The constructor hands its arguments straight to the base
 * class; both artifact columns read the same message key.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import vi.info.model.IDetailPage;
import vi.info.service.IMDFInfoModelFactory;

public class ReuseUnitInfoViewColumnData extends AbstractReuseUnitInfoViewColumnData {

	public ReuseUnitInfoViewColumnData(IDetailPage detailPage, IMDFInfoModelFactory mdfInfoModelFactory, String metaClass) {
		super(detailPage, mdfInfoModelFactory, metaClass);
	}

	@Override
	protected String getParentChildArtifactColumnText() {
		// Uses the same key as the affected parent artifact column, so both artifact columns show
		// the same heading.
		return Messages.getString("InvalidCoreBoundaryInfoViewCreator.affectedArtifactColumn");
	}

	@Override
	protected String getAffectedParentArtifactColumnText() {
		return Messages.getString("InvalidCoreBoundaryInfoViewCreator.affectedArtifactColumn");
	}

	@Override
	protected String getParentCoreBoundaryColumnText() {
		// The parent core boundary column reads the boundary key, while the affected core boundary
		// column below reads the core key.
		return Messages.getString("InvalidCoreBoundaryInfoViewCreator.boundary");
	}

	@Override
	protected String getAffectedCoreBoundaryColumnText() {
		return Messages.getString("InvalidCoreBoundaryInfoViewCreator.core");
	}

}
