package ru.novosoft.mdf.ext.event;

/**
 * Stand-in for the host's type MDFRefusedRelationAccessAction.
 */
public interface MDFRefusedRelationAccessAction {
}
