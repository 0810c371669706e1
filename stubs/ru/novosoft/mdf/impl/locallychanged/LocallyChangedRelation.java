package ru.novosoft.mdf.impl.locallychanged;

/**
 * Stand-in for the host's type LocallyChangedRelation.
 */
public interface LocallyChangedRelation {
}
