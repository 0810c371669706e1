package com.elredor.generalStore.model;

/**
 * Stand-in for the host's type of objects with a check-out state.
 */
public interface ICheckoutable {

  boolean isCheckedout();
}
