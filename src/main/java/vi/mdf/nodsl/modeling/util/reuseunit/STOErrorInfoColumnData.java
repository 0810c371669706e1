package vi.mdf.nodsl.modeling.util.reuseunit;

import vi.info.model.IColumn;

/**
 * Definition of the information view columns for the STOErrors.
 */
public class STOErrorInfoColumnData {

	private IColumn _affectedInstanceColumn;
	private IColumn _relatedArtifactColumn;
	private IColumn _assetOfInstanceColumn;

	public STOErrorInfoColumnData(IColumn affectedInstanceColumn,
			IColumn parentArtifactColumn, IColumn assetOfInstanceColumn) {
		_affectedInstanceColumn = affectedInstanceColumn;
		// The second argument becomes the related artifact column. The root error printer labels
		// it as a parent column, the type error printer as a type column.
		_relatedArtifactColumn = parentArtifactColumn;
		_assetOfInstanceColumn = assetOfInstanceColumn;
	}

	/**
	 * @return The column which shows the affected instance.
	 */
	public IColumn getAffectedInstanceColumn() {
		return _affectedInstanceColumn;
	}

	/**
	 * @return The column which shows the related artifact. Can be the parent of
	 *         the affected instance or its type, etc.
	 */
	public IColumn getRelatedArtifactColumn() {
		return _relatedArtifactColumn;
	}

	/**
	 * @return The column which shows the asset of the affected instance.
	 */
	public IColumn getAssetOfInstanceColumn() {
		return _assetOfInstanceColumn;
	}

}
