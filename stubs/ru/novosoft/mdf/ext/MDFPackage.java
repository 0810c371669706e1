package ru.novosoft.mdf.ext;

import javax.jmi.reflect.RefPackage;

/**
 * Stand-in for the host's metamodel package of a model repository, as returned by
 * {@link MDFBaseObject#refImmediatePackage()}.
 */
public interface MDFPackage extends RefPackage {

  /** The namespace URI of the metamodel package; null if the metamodel sets none. */
  String getNsURI();
}
