package com.elredor.generalStore.model;

/**
 * Stand-in for the host's type FeatureChangeEvent.
 */
public interface FeatureChangeEvent {
}
