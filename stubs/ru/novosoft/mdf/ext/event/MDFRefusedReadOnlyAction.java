package ru.novosoft.mdf.ext.event;

/**
 * Stand-in for the host's action refused because of read-only access, as IMDFRefusedActionListener
 * reports it. The project reads nothing from it, so it has no members here.
 */
public interface MDFRefusedReadOnlyAction {
}
