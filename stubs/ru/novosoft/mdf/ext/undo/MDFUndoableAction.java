package ru.novosoft.mdf.ext.undo;

/**
 * Stand-in for the host's undoable action recorded by the undo manager.
 */
public interface MDFUndoableAction {

  void undo();

  void redo();

  /** Whether the action changes the model; false unless an action says otherwise. */
  default boolean isChangingModel() {
    return false;
  }
}
