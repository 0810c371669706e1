package com.elredor.generalStore.model;

/**
 * Stand-in for the host's exception GModelBridgeException.
 */
public class GModelBridgeException extends RuntimeException {
}
