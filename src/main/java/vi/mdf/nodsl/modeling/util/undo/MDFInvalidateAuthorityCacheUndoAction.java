/*
 * Undo action that drops the given object's rights-management cache whether the history moves back
 * or forward, so the cache is cleared after either step.
 */
package vi.mdf.nodsl.modeling.util.undo;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.undo.MDFUndoableAction;

public class MDFInvalidateAuthorityCacheUndoAction implements MDFUndoableAction {

    private MDFObject _mdfObject;

    public MDFInvalidateAuthorityCacheUndoAction(MDFObject mdfObject) {
        _mdfObject = mdfObject;
    }

    @Override
    public void undo() {
        _mdfObject.invalidateRightsManagementCache();
    }

    @Override
    public void redo() {
        _mdfObject.invalidateRightsManagementCache();
    }
}
