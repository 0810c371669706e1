package ru.novosoft.mdf.impl.locallychanged;

import java.util.List;

import ru.novosoft.mdf.ext.IRelationChange;

/**
 * Stand-in for the host's locally changed relations of one source object.
 */
public interface LocallyChangedRelation {

  /** The changes of the named relation, or null. */
  List<IRelationChange> get(String relationName);
}
