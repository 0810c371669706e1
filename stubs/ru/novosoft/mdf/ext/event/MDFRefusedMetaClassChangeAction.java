package ru.novosoft.mdf.ext.event;

/**
 * Stand-in for the host's refused change of a metaclass, as IMDFRefusedActionListener reports it.
 * The project reads nothing from it, so it has no members here.
 */
public interface MDFRefusedMetaClassChangeAction {
}
