package com.elredor.generalStore.model;

/**
 * Stand-in for the host's exception MDFReuseUnitCheckoutStateViolationException.
 */
public class MDFReuseUnitCheckoutStateViolationException extends RuntimeException {
}
