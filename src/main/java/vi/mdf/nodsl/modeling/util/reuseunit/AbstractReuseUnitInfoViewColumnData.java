package vi.mdf.nodsl.modeling.util.reuseunit;

import vi.info.model.IColumn;
import vi.info.model.IDetailPage;
import vi.info.service.IMDFInfoModelFactory;

/**
 * This class initializes and holds the default columns which are filled with information about core-boundary integrity failures.
 */
public abstract class AbstractReuseUnitInfoViewColumnData {

	private IColumn _parentChildArtifactColumn;
	private IColumn _parentCoreBoundaryColumn;
	private IColumn _parentAssetColumn;
	private IColumn _affectedParentArtifactColumn;
	private IColumn _affectedCoreBoundaryColumn;
	private IColumn _affectedAssetColumn;
	private IMDFInfoModelFactory _mdfInfoModelFactory;

	/**
	 * Initializes the columns by calling {@link #initColumns(IDetailPage, String)}.
	 * @param detailPage the page the columns are added to
	 * @param mdfInfoModelFactory the model factory
	 * @param metaClass the meta class name inserted into the asset column labels
	 * 
	 * @see #getParentChildArtifactColumnText()
	 * @see #getParentCoreBoundaryColumnText()
	 * @see #getAffectedParentArtifactColumnText()
	 * @see #getAffectedCoreBoundaryColumnText()
	 */
	public AbstractReuseUnitInfoViewColumnData(IDetailPage detailPage, IMDFInfoModelFactory mdfInfoModelFactory, String metaClass) {

		// The factory must be assigned before initColumns, which uses it.
		this._mdfInfoModelFactory = mdfInfoModelFactory;

		// The abstract label getters are called from this constructor. Subclass implementations
		// therefore run before subclass fields are initialized and must not depend on them.
		initColumns(detailPage, metaClass);
	}

	/**
	 * Initializes the columns.
	 */
	private void initColumns(IDetailPage detailPage, String metaClass) {

		// Columns are added in this order: parent child artifact, parent core/boundary, parent
		// asset, then the three affected columns. The widths 200, 150, 200 repeat for each group.
		this._parentChildArtifactColumn = _mdfInfoModelFactory.createAndAddColumn(detailPage, getParentChildArtifactColumnText(), 200);
		this._parentCoreBoundaryColumn = _mdfInfoModelFactory.createAndAddColumn(detailPage, getParentCoreBoundaryColumnText(), 150);
		// Only the asset column labels come from message keys with the meta class inserted. The
		// other labels come from the subclass getters.
		this._parentAssetColumn = _mdfInfoModelFactory.createAndAddColumn(detailPage, Messages.getString("InvalidCoreBoundaryInfoViewCreator.parentAssetColumn", metaClass), 200); //$NON-NLS-1$

		this._affectedParentArtifactColumn = _mdfInfoModelFactory.createAndAddColumn(detailPage, getAffectedParentArtifactColumnText(), 200);
		this._affectedCoreBoundaryColumn = _mdfInfoModelFactory.createAndAddColumn(detailPage, getAffectedCoreBoundaryColumnText(), 150);
		this._affectedAssetColumn = _mdfInfoModelFactory.createAndAddColumn(detailPage, Messages.getString("InvalidCoreBoundaryInfoViewCreator.affectedAssetColumn", metaClass), 200); //$NON-NLS-1$
	}

	/**
	 * @return label for the parent core/boundary column
	 */
	protected abstract String getParentCoreBoundaryColumnText();
	
	/**
	 * @return label for the affected core/boundary column
	 */
	protected abstract String getAffectedCoreBoundaryColumnText();

	/**
	 * @return label for the parent child artifact column
	 */
	protected abstract String getParentChildArtifactColumnText();

	/**
	 * @return label for the affected artifact column
	 */
	protected abstract String getAffectedParentArtifactColumnText();

	/**
	 * @return column of the parent (offending) child artifact
	 */
	public IColumn getParentChildArtifactColumn() {
		return _parentChildArtifactColumn;
	}

	/**
	 * @return column of the parent (containing) core or boundary artifact
	 */
	public IColumn getParentCoreBoundaryColumn() {
		return _parentCoreBoundaryColumn;
	}

	/**
	 * @return column of the parent (hierarchically) asset
	 */
	public IColumn getParentAssetColumn() {
		return _parentAssetColumn;
	}

	/**
	 * @return column of the affected (containing) artifact
	 */
	public IColumn getAffectedParentArtifactColumn() {
		return _affectedParentArtifactColumn;
	}

	/**
	 * @return column of the affected (offending) core or boundary artifact
	 */
	public IColumn getAffectedCoreBoundaryColumn() {
		return _affectedCoreBoundaryColumn;
	}

	/**
	 * @return column of the affected artifact's (hierarchically) asset
	 */
	public IColumn getAffectedAssetColumn() {
		return _affectedAssetColumn;
	}

	/**
	 * @return the info model factory
	 */
	public IMDFInfoModelFactory getMdfInfoModelFactory() {
		return _mdfInfoModelFactory;
	}
	

}
