package com.elredor.generalStore.model;

/**
 * Stand-in for the host's type IModelContext.
 */
public interface IModelContext {
}
