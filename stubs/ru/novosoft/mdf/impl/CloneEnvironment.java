package ru.novosoft.mdf.impl;

/**
 * Stand-in for the host's class CloneEnvironment.
 */
public class CloneEnvironment {
}
