package ru.novosoft.mdf.ext.event;

/**
 * Stand-in for the host's refused action on an object that is already deleted, as
 * IMDFRefusedActionListener reports it. The project reads nothing from it, so it has no members
 * here.
 */
public interface MDFRefusedAlreadyDeletedAction {
}
