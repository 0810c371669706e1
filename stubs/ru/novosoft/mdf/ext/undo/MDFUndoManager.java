package ru.novosoft.mdf.ext.undo;

/**
 * Stand-in for the host's type MDFUndoManager.
 */
public interface MDFUndoManager {
}
