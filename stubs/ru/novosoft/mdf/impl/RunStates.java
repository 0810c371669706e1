package ru.novosoft.mdf.impl;

/**
 * Stand-in for the host's enumeration RunStates.
 */
public enum RunStates {
}
