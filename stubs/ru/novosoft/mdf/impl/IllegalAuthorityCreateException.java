package ru.novosoft.mdf.impl;

/**
 * Stand-in for the host's exception thrown when the access rights forbid creating a model object.
 */
public class IllegalAuthorityCreateException extends RuntimeException {

  private static final long serialVersionUID = 1L;
}
