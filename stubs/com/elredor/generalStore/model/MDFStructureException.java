package com.elredor.generalStore.model;

/**
 * Stand-in for the host's exception MDFStructureException.
 */
public class MDFStructureException extends RuntimeException {
}
