package vi.mdf.nodsl.modeling.util.transfer;

import java.util.List;
import java.util.Map;

import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * IGCopyMovePostActions base class for simple implementations. You can override all or
 * only the method you need.
 */
public abstract class AbstractCopyMovePostActions implements IGCopyMovePostActions {
	@Override
	public void postCopyAction(List<MDFObject> mdfObjects,
			Map<String, String> mapNewUuid2OldUuid,
			Map<String, String> mapOldUuid2NewUuid, boolean isImport) {
		// Empty
	}

	/**
	 * Returning true leaves the overall move status unchanged, because GMoveTransfer ANDs the
	 * results of all post actions together.
	 */
	@Override
	public boolean postMoveAction(List<? extends RefObject> selectedObjectsToMove,
			List<RefObject> oldParents, boolean isImport) {
		return true;
	}

	@Override
	public void postFileCopyMoveAction(List<? extends RefObject> objectsToCopyMove) {
		// Empty
	}
}
