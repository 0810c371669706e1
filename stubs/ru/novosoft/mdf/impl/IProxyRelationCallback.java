package ru.novosoft.mdf.impl;

/**
 * Stand-in for the host's type IProxyRelationCallback.
 */
public interface IProxyRelationCallback {
}
