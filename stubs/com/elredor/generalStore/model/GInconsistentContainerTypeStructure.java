package com.elredor.generalStore.model;

/**
 * Stand-in for the host's exception raised when the container type structure of a model is
 * inconsistent.
 */
public class GInconsistentContainerTypeStructure extends RuntimeException {

  private static final long serialVersionUID = 1L;
}
