package com.elredor.generalStore.model.authority;

/**
 * Stand-in for the host's type IAuthorityProvider.
 */
public interface IAuthorityProvider<T, U, V> {
}
