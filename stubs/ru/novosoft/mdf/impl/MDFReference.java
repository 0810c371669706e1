package ru.novosoft.mdf.impl;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's reference of a model object: one relation end of a source object with
 * its targets; iterating yields the targets.
 */
public interface MDFReference extends Iterable<MDFObject> {

  MDFRelationInfo getRelationInfo();

  String getRoleName();

  /** The role name qualified by the declaring class. */
  String getRoleNameFullyQualified();

  String getOppositeRoleName();

  MDFObject getSource();

  /** The target: one object, a list of objects for a multiple end, or null. */
  Object getTarget();

  /** The targets as a collection (empty when there is none). */
  Collection<MDFObject> asCollection();
}
