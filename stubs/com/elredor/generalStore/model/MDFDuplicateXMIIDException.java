package com.elredor.generalStore.model;

/**
 * Stand-in for the host's exception raised when an XMI-ID is used twice in one model.
 */
public class MDFDuplicateXMIIDException extends RuntimeException {

  private static final long serialVersionUID = 1L;
}
