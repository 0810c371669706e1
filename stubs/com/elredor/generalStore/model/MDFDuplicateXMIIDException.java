package com.elredor.generalStore.model;

/**
 * Stand-in for the host's exception MDFDuplicateXMIIDException.
 */
public class MDFDuplicateXMIIDException extends RuntimeException {
}
