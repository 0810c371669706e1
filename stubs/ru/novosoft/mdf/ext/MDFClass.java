package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's enumeration MDFClass.
 */
public enum MDFClass {
}
