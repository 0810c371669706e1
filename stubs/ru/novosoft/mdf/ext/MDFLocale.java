package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type MDFLocale.
 */
public interface MDFLocale {
}
