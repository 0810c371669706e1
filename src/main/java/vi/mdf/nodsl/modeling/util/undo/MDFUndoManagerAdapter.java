/*
 * Undo manager that records and runs nothing. Enlisting is ignored, every run method returns null
 * without calling the given runnable or callable, and every state query returns false. Because
 * isExecuting is false, undoable collections that reach this manager never enlist actions.
 * getLabel and addFlushUndoListener return null.
 */
package vi.mdf.nodsl.modeling.util.undo;

import aquintos.utilities.IListenerRegistration;
import aquintos.utilities.concurrent.ICallable;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.undo.IMDFUndoActionsCollector;
import ru.novosoft.mdf.ext.undo.MDFUndoManager;
import ru.novosoft.mdf.ext.undo.MDFUndoableAction;

import vi.status.nodsl.base.IResultStatus;

public class MDFUndoManagerAdapter implements MDFUndoManager {

    @Override
    public void enlistUndo(MDFUndoableAction action) {
        // Nothing to do
    }

    @Override
    public void enlistMissingStateUndo(MDFUndoableAction action) {
        // Nothing to do
    }

    @Override
    public <T, E extends Exception> IResultStatus<T> runUnloggedAuto(ICallable<T, E> callable) {
        // The callable is not run and no status comes back, so any work it wraps is skipped.
        return null;
    }

    @Override
    public <T, E extends Exception> IResultStatus<T> runUnlogged(ICallable<T, E> callable,
            IMDFUndoActionsCollector.PostAction postAction) {
        return null;
    }

    @Override
    public IStatus runUnloggedAuto(Runnable runnable) {
        return null;
    }

    @Override
    public IStatus runUnlogged(Runnable runnable, IMDFUndoActionsCollector.PostAction postAction) {
        return null;
    }

    @Override
    public IStatus runUnloggedWithAutoLock(Runnable runnable) {
        return null;
    }

    @Override
    public boolean isExecuting() {
        // False here makes the undoable map and set skip enlisting, since they log only while a
        // manager is executing.
        return false;
    }

    @Override
    public boolean isRedoing() {
        return false;
    }

    @Override
    public boolean isUndoing() {
        return false;
    }

    @Override
    public boolean isProbablyOutOfTimelineChange() {
        return false;
    }

    @Override
    public boolean isInErrorState() {
        return false;
    }

    @Override
    public IStatus runForDiagramSynchronization(Runnable runnable) {
        return null;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean matches(IUndoContext context) {
        // Matches no undo context at all.
        return false;
    }

    @Override
    public String getContextId() {
        return "";
    }

    @Override
    public void notifyFlushUndo() {
        // Nothing to do
    }

    @Override
    public IListenerRegistration addFlushUndoListener(Runnable runnable) {
        // No registration is returned and the runnable is not kept, so it is never called;
        // notifyFlushUndo does nothing either.
        return null;
    }

    @Override
    public boolean isSuspended() {
        return false;
    }
}
