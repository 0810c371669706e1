package ru.novosoft.mdf.ext.event;

/**
 * Stand-in for the host's type MDFRefusedDisabledDynamicLoadAction.
 */
public interface MDFRefusedDisabledDynamicLoadAction {
}
