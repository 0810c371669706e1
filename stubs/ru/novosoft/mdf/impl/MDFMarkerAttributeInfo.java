package ru.novosoft.mdf.impl;

/**
 * Stand-in for the host's type MDFMarkerAttributeInfo.
 */
public interface MDFMarkerAttributeInfo {
}
