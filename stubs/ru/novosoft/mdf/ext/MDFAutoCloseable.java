package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type MDFAutoCloseable.
 */
public interface MDFAutoCloseable {
}
