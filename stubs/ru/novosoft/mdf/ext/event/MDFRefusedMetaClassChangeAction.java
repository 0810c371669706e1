package ru.novosoft.mdf.ext.event;

/**
 * Stand-in for the host's type MDFRefusedMetaClassChangeAction.
 */
public interface MDFRefusedMetaClassChangeAction {
}
