package ru.novosoft.mdf.impl;

/**
 * Stand-in for the host's type MDFRichText.
 */
public interface MDFRichText {
}
