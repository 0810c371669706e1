package com.elredor.generalStore.model;

/**
 * Stand-in for the host's type IModelBridge.
 */
public interface IModelBridge<T, U, V, W> {
}
