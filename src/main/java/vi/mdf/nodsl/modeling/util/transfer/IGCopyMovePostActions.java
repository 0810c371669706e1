/*
 * Declares hooks that receive the results of a transfer: copied objects with two string-to-string
 * maps, moved objects with their targets, or the objects of a file copy or move.
 */
package vi.mdf.nodsl.modeling.util.transfer;

import java.util.List;
import java.util.Map;

import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.ext.MDFObject;

public interface IGCopyMovePostActions {
    public void postCopyAction(List<MDFObject> copyTargets, Map<String, String> sourceTargetMap,
            Map<String, String> connectorIDMap, boolean forwardCopy);

    public boolean postMoveAction(List<? extends RefObject> moveTargets, List<RefObject> targets, boolean forwardMove);

    public void postFileCopyMoveAction(List<? extends RefObject> targets);

}
