package ru.novosoft.mdf.impl;

/**
 * Stand-in for the host's internal reference entry of a model object: one relation end with its
 * targets, which may be model objects or proxies; iterating yields the targets.
 */
public interface MDFInternalReference extends Iterable<Object> {

  MDFRelationInfo getRelationInfo();

  /** The target: one object, a collection for a multiple end, or null. */
  Object getTarget();
}
