package com.elredor.generalStore.model;

/**
 * Stand-in for the host's exception MDFRuntimeException.
 */
public class MDFRuntimeException extends RuntimeException {
}
