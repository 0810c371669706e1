package vi.mdf.nodsl.modeling.util.transfer;

import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import java.util.List;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * A transfer that can be configured with constraints, post actions and mode flags before pasting.
 * Implementations may ignore flags that do not apply, as GMoveTransfer does for file mode, partial
 * import and new UUIDs.
 */
@Keep
@KeepPublicProtectedClassMembers
public interface GModelTransfer extends GTransfer {
	/**
	 * add a list of constraints to the helper class.
	 *
	 * @param config the constraints
	 */
	public void setConfig(IGModelTransferConstrains config);

	/**
	 * sets the post actions.
	 *
	 * @param postActions the callback, which is notified on important events in the copy or move operation.
	 */
	public void setPostActions(IGCopyMovePostActions[] postActions);

	/**
	 * sets the importMode
	 *
	 * @param isImport true, if copy is in import mode.
	 */
	public void setIsImport(boolean isImport);

	/**
	 * @return the UUIDs of all MDFObjects in the Transfer as a List<String>.
	 */
	public List<String> getUUIDsOfElementsInTransfer();

    public void setIsFileMode(boolean isFileConnection);

	public void setImportPartly(boolean isImportPartly);

	public void setIsCreateNewUUID(boolean createNewUuid);

	public MDFOutermostPackage getOrigOutermostPackage();
}
