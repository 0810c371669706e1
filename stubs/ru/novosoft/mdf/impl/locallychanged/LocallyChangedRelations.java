package ru.novosoft.mdf.impl.locallychanged;

/**
 * Stand-in for the host's type LocallyChangedRelations.
 */
public interface LocallyChangedRelations {
}
