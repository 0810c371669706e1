package ru.novosoft.mdf.impl;

/**
 * Stand-in for the host's type MDFInternalReference.
 */
public interface MDFInternalReference {
}
