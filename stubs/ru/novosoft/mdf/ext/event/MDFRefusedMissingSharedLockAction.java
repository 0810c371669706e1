package ru.novosoft.mdf.ext.event;

/**
 * Stand-in for the host's type MDFRefusedMissingSharedLockAction.
 */
public interface MDFRefusedMissingSharedLockAction {
}
