package com.elredor.generalStore.model;

/**
 * Stand-in for the host's type ICheckoutable.
 */
public interface ICheckoutable {
}
