package ru.novosoft.mdf.ext.event;

/**
 * Stand-in for the host's event of an added or removed context UUID replacement.
 */
public interface MDFContextMappingEvent {

  /** True if the replacement was added, false if it was removed. */
  boolean hasBeenAdded();

  String getOriginalContextUUID();

  String getReplacementContextUUID();
}
