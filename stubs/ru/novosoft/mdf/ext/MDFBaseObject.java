package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type MDFBaseObject.
 */
public interface MDFBaseObject {
}
