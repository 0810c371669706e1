package com.elredor.generalStore.model;

/**
 * Stand-in for the host's type IPersistable.
 */
public interface IPersistable {
}
