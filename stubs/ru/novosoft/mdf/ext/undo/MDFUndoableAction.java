package ru.novosoft.mdf.ext.undo;

/**
 * Stand-in for the host's type MDFUndoableAction.
 */
public interface MDFUndoableAction {
}
