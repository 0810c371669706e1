package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's class SimpleDate.
 */
public class SimpleDate {
}
