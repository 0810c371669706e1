package ru.novosoft.mdf.ext.event;

import ru.novosoft.mdf.ext.MDFFeatured;

/**
 * Stand-in for the host's refused access to a model object (missing read access).
 */
public interface MDFRefusedObjectAccessAction {

  /** The object whose access was refused. */
  MDFFeatured getSource();
}
