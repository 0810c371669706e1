package ru.novosoft.mdf.ext.undo;

import aquintos.utilities.ISafeAutoCloseable;

/**
 * Stand-in for the host's undo manager part that collects the undoable actions of an operation.
 */
public interface IMDFUndoActionsCollector {

  /** What to do with the collected actions after an unlogged run. */
  interface PostAction {
  }

  /** Suspends collecting until the returned scope is closed. */
  ISafeAutoCloseable execWithSuspended();
}
