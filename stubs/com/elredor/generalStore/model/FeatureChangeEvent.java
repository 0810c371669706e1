package com.elredor.generalStore.model;

/**
 * Stand-in for the host's event passed to feature change callbacks.
 */
public interface FeatureChangeEvent {

  /** Whether the event was fired while changes were marked read-only. */
  boolean isReadOnlyEvent();
}
