package com.elredor.generalStore.model;

import org.eclipse.core.runtime.IStatus;

/**
 * Stand-in for the host's unchecked exception for failures inside the model repository.
 */
public class MDFRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public MDFRuntimeException(String message) {
    super(message);
  }

  /** An exception carrying the message and the exception of the given (not OK) status. */
  public static MDFRuntimeException build(IStatus status) {
    MDFRuntimeException exception = new MDFRuntimeException(status.getMessage());
    if (status.getException() != null) {
      exception.initCause(status.getException());
    }
    return exception;
  }
}
