package ru.novosoft.mdf.ext.event;

/**
 * Stand-in for the host's reason why a feature change was refused.
 */
public interface RefuseReason {
}
