package com.elredor.generalStore.model;

/**
 * Stand-in for the host's exception for a structural fault of the model found by a consistency
 * check.
 */
public class MDFStructureException extends RuntimeException {

  private static final long serialVersionUID = 1L;
}
