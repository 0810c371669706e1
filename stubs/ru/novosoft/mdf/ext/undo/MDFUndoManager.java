package ru.novosoft.mdf.ext.undo;

import aquintos.utilities.IListenerRegistration;
import aquintos.utilities.concurrent.ICallable;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IStatus;

import vi.status.nodsl.base.IResultStatus;

/**
 * Stand-in for the host's undo manager of a model repository: records undoable actions while an
 * operation executes, undoes and redoes them, and runs code without recording it.
 */
public interface MDFUndoManager extends IUndoContext {

  void enlistUndo(MDFUndoableAction action);

  /** Records an action that restores a missing check-in state or lock. */
  void enlistMissingStateUndo(MDFUndoableAction action);

  /** Runs the callable without recording undo actions. */
  <T, E extends Exception> IResultStatus<T> runUnloggedAuto(ICallable<T, E> callable);

  <T, E extends Exception> IResultStatus<T> runUnlogged(ICallable<T, E> callable,
      IMDFUndoActionsCollector.PostAction postAction);

  IStatus runUnloggedAuto(Runnable runnable);

  IStatus runUnlogged(Runnable runnable, IMDFUndoActionsCollector.PostAction postAction);

  IStatus runUnloggedWithAutoLock(Runnable runnable);

  IStatus runForDiagramSynchronization(Runnable runnable);

  boolean isExecuting();

  boolean isUndoing();

  boolean isRedoing();

  boolean isSuspended();

  boolean isProbablyOutOfTimelineChange();

  boolean isInErrorState();

  String getContextId();

  void notifyFlushUndo();

  IListenerRegistration addFlushUndoListener(Runnable runnable);
}
