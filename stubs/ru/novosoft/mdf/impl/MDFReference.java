package ru.novosoft.mdf.impl;

/**
 * Stand-in for the host's type MDFReference.
 */
public interface MDFReference {
}
