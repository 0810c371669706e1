package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type MDFFeatured.
 */
public interface MDFFeatured {
}
