package ru.novosoft.mdf.impl;

/**
 * Stand-in for the host's type MDFAttributeInfo.
 */
public interface MDFAttributeInfo {
}
