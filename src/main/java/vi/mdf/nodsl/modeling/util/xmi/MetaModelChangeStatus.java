package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.utilities.status.IdentifiableStatus;

import org.eclipse.core.runtime.IStatus;

/**
 * This status indicates that a MOF-based meta-model of your model has been changed. It has information about the original meta-model, with name and ID, as well as the version number of the meta-model.
 */
public class MetaModelChangeStatus extends IdentifiableStatus {

	/**
	 * The unique identifier of this status.
	 */
	public static final String META_MODEL_CHANGE_STATUS_ID = "metaModelChangeStatus"; //$NON-NLS-1$

	private String _metaModelChangeIdOfCurrentOutermost;

	private String _readMetaModelChangeId;

	private String _metaModelName;

	private String _metaModelVersion;

	/**
	 * Creates a new warning status for a changed meta-model.
	 */
	public MetaModelChangeStatus(final String metaModelChangeIdOfCurrentOutermost, final String readMetaModelChangeId, final String metaModelName, final String metaModelVersion) {
		// This status is always a WARNING with a fixed plugin id. The message has to be built
		// statically because super must be the first call in the constructor.
		super(META_MODEL_CHANGE_STATUS_ID, IStatus.WARNING, "vi.mdf.nodsl.modeling.legacy.util", createMessage(metaModelChangeIdOfCurrentOutermost, readMetaModelChangeId, metaModelName, metaModelVersion), null); //$NON-NLS-1$

		_metaModelChangeIdOfCurrentOutermost = metaModelChangeIdOfCurrentOutermost;
		_readMetaModelChangeId = readMetaModelChangeId;
		_metaModelName = metaModelName;
		_metaModelVersion = metaModelVersion;
	}

	/**
	 * @return the metaModelChangeIdOfCurrentOutermost
	 */
	public String getMetaModelChangeIdOfCurrentOutermost() {
		return _metaModelChangeIdOfCurrentOutermost;
	}

	/**
	 * @return the readMetaModelChangeId
	 */
	public String getReadMetaModelChangeId() {
		return _readMetaModelChangeId;
	}

	/**
	 * @return the metaModelName
	 */
	public String getMetaModelName() {
		return _metaModelName;
	}

	/**
	 * @return the metaModelVersion
	 */
	public String getMetaModelVersion() {
		return _metaModelVersion;
	}

	/**
	 * Creates the message of this status.
	 * 
	 * @param metaModelChangeIdOfCurrentOutermost
	 *            the metaModelChangeIdOfCurrentOutermost.
	 * @param readMetaModelChangeId
	 *            the readMetaModelChangeId.
	 * @param metaModelName
	 *            the metaModelName.
	 * @param metaModelVersion
	 *            the metaModelVersion.
	 * @return the generated message.
	 */
	private static String createMessage(final String metaModelChangeIdOfCurrentOutermost, final String readMetaModelChangeId, final String metaModelName, final String metaModelVersion) {

		// Each argument's position in this array is its placeholder index in the message text: 0
		// is the name, 1 the read id, 2 the current id, 3 the version.
		String result = Messages.getString("MetaModelChangeStatus.message", new Object[] { metaModelName, readMetaModelChangeId, metaModelChangeIdOfCurrentOutermost, metaModelVersion }); //$NON-NLS-1$

		return result;
	}

}
