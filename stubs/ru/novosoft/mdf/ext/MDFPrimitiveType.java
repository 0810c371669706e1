package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type MDFPrimitiveType.
 */
public interface MDFPrimitiveType {
}
