package com.elredor.generalStore.model;

/**
 * Stand-in for the host's exception GIllegalModelAccessException.
 */
public class GIllegalModelAccessException extends RuntimeException {
}
