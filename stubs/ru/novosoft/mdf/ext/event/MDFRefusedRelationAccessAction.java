package ru.novosoft.mdf.ext.event;

import ru.novosoft.mdf.ext.MDFFeatured;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * Stand-in for the host's refused access to a relation.
 */
public interface MDFRefusedRelationAccessAction {

  /** The source object of the relation. */
  MDFFeatured getSource();

  MDFRelationInfo getRelationInfo();

  /** The target of the relation: an object or a proxy. */
  Object getTargetArtifact();
}
