package ru.novosoft.mdf.impl.locallychanged;

import ru.novosoft.mdf.ext.MDFObjectWrapper;

/**
 * Stand-in for the host's record of the locally changed relations, per source object.
 */
public interface LocallyChangedRelations {

  /** The changed relations of the given source object, or null. */
  LocallyChangedRelation getLocallyChangedRelation(MDFObjectWrapper source);
}
