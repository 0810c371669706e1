package com.elredor.generalStore.model;

/**
 * Stand-in for the host's exception of the model bridge, e.g. for a type name it cannot create.
 */
public class GModelBridgeException extends RuntimeException {

  private static final long serialVersionUID = 1L;
}
