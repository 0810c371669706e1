/*
 * Base for undoable actions that change the model and must be redone under the same
 * outermost-package modes that were active when they were recorded. The three mode flags are read
 * once at construction. On redo, each recorded mode is switched back on, the subclass's
 * redoWithFlags runs, and the modes are closed again. Subclasses supply the package and the actual
 * redo step.
 */
package vi.mdf.nodsl.modeling.util.undo;

import lombok.SneakyThrows;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.undo.MDFUndoableAction;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public abstract class AbstractModelChangingMDFUndoableAction implements MDFUndoableAction {
    private final boolean _causedByMerging;
    private final boolean _causedByUnload;
    private final boolean _autoOrMarkerAttribute;

    protected AbstractModelChangingMDFUndoableAction(IInternalMDFOutermostPackage outermost) {
        this(outermost.isMerging(), outermost.isInUnload(), outermost.isAutoOrMarkerAttributeSetting());
    }

    protected AbstractModelChangingMDFUndoableAction(boolean causedByMerging, boolean causedByUnload,
            boolean autoOrMarkerAttribute) {
        _causedByMerging = causedByMerging;
        _causedByUnload = causedByUnload;
        _autoOrMarkerAttribute = autoOrMarkerAttribute;
    }

    @Override
    public final boolean isChangingModel() {
        return true;
    }

    @Override
    @SneakyThrows
    public final void redo() {
        // A null resource is allowed in try-with-resources and is simply not closed, so only the
        // recorded modes are entered. They close in reverse order after redoWithFlags, even if it
        // throws; @SneakyThrows lets checked exceptions from close pass without a throws clause.
        try (MDFAutoCloseable merging = _causedByMerging ? getOutermostPackage().execWithIsMerging(true) : null;
                MDFAutoCloseable unload = _causedByUnload ? getOutermostPackage().execAsUnload() : null;
                MDFAutoCloseable autoorMarker = _autoOrMarkerAttribute
                        ? getOutermostPackage().execWithAutoOrMarkerAttributeSetting() : null) {
            redoWithFlags();
        }
    }

    protected abstract IInternalMDFOutermostPackage getOutermostPackage();

    protected abstract void redoWithFlags();
}
