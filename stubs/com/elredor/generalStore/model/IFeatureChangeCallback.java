package com.elredor.generalStore.model;

/**
 * Stand-in for the host's type IFeatureChangeCallback.
 */
public interface IFeatureChangeCallback {
}
