package ru.novosoft.mdf.ext.undo;

/**
 * Stand-in for the host's provider of the undo manager to enlist undoable actions with.
 */
public interface IMDFUndoManagerProvider {

  /** The undo manager; may be null. */
  MDFUndoManager getUndoManager();
}
