package ru.novosoft.mdf.ext;

import aquintos.mm.impl.m2m.rm3.core.IM2MModelElement;

/**
 * Stand-in for the host's service that reads and writes the names of model elements of the
 * metamodels it supports.
 */
public interface IMDFNameProvider {

  boolean canDetermineNameFor(IM2MModelElement element);

  String getName(IM2MModelElement element);

  /** Sets the name; returns the name actually set. */
  String setName(MDFObject element, String newName);
}
