package com.elredor.generalStore.model;

/**
 * Stand-in for the host's exception raised when a serialized model cache cannot be read.
 */
public class MDFIncorrectSerializationException extends RuntimeException {

  private static final long serialVersionUID = 1L;
}
