package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's local change of a relation, recorded per source object.
 */
public interface IRelationChange {

  /** The target of the changed relation. */
  MDFObjectWrapper getTarget();
}
