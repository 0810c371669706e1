package ru.novosoft.mdf.impl;

/**
 * Stand-in for the host's enumeration MDFReferenceIteratorKind.
 */
public enum MDFReferenceIteratorKind {
}
