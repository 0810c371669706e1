package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's enumeration MDFTag.
 */
public enum MDFTag {
}
