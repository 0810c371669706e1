package com.elredor.generalStore.model;

/**
 * Stand-in for the host's exception for an action that the check-out state of a reuse unit
 * forbids; it names that reuse unit.
 */
public class MDFReuseUnitCheckoutStateViolationException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final String _reuseUnitName;

  public MDFReuseUnitCheckoutStateViolationException(String message, String reuseUnitName) {
    super(message);
    _reuseUnitName = reuseUnitName;
  }

  /** The name of the reuse unit whose check-out state is violated. */
  public String getReuseUnitName() {
    return _reuseUnitName;
  }
}
