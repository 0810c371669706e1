package ru.novosoft.mdf.impl;

/**
 * Stand-in for the host's exception IllegalAuthorityCreateException.
 */
public class IllegalAuthorityCreateException extends RuntimeException {
}
