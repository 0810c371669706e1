package ru.novosoft.mdf.impl;

/**
 * Stand-in for the host's type MDFRelationInfo.
 */
public interface MDFRelationInfo {
}
