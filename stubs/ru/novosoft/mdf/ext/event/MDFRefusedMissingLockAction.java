package ru.novosoft.mdf.ext.event;

/**
 * Stand-in for the host's action refused for want of a lock, as IMDFRefusedActionListener reports
 * it. The project reads nothing from it, so it has no members here.
 */
public interface MDFRefusedMissingLockAction {
}
