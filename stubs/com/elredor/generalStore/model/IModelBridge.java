package com.elredor.generalStore.model;

import java.util.Collection;

import aquintos.mm.impl.m2m.rm3.core.IOutermostPackage;
import aquintos.mmregistry.IMetamodelIdentifier;

/**
 * Stand-in for the host's model bridge: the link between a metamodel (its Java classes and
 * enumerations) and the extent holding a model of it. T is the type of the model objects.
 */
public interface IModelBridge<T, U, V, W> {

  /** The extent (outermost package) of the model. */
  IOutermostPackage<T> getGenericExtend();

  /** Creates a model object of the metaclass with the given local or qualified name. */
  T createMDFObjectByName(String name);

  /** The Java interface of the metaclass with the given local name, or null. */
  Class<? extends T> getClassFromLocalName(String localName);

  /** The enumeration types of the metamodel. */
  Collection<?> getAllEnumerations();

  /** The name of the metamodel definition. */
  String getMetaModelDefinition();

  IMetamodelIdentifier getMetamodelIdentifier();
}
