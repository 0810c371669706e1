package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type MDFReuseUnit.
 */
public interface MDFReuseUnit {
}
