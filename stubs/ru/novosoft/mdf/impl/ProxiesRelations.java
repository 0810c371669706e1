package ru.novosoft.mdf.impl;

/**
 * Stand-in for the host's type ProxiesRelations.
 */
public interface ProxiesRelations {
}
