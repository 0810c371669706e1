/*
 * Hands out one fixed undo manager given at construction. It may be null, in which case undoable
 * collections built on this provider log nothing.
 */
package vi.mdf.nodsl.modeling.util.undo;

import ru.novosoft.mdf.ext.undo.IMDFUndoManagerProvider;
import ru.novosoft.mdf.ext.undo.MDFUndoManager;

public class DefaultMDFUndoManagerProvider implements IMDFUndoManagerProvider {
    private MDFUndoManager _undoManager;

    public DefaultMDFUndoManagerProvider(MDFUndoManager undoManager) {
        _undoManager = undoManager;
    }

    @Override
    public MDFUndoManager getUndoManager() {
        return _undoManager;
    }

}
