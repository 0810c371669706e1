package com.elredor.generalStore.model;

/**
 * Stand-in for the host's exception MDFIncorrectSerializationException.
 */
public class MDFIncorrectSerializationException extends RuntimeException {
}
