package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type MDFFile.
 */
public interface MDFFile {
}
