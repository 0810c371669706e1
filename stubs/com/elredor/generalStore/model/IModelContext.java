package com.elredor.generalStore.model;

import aquintos.mdf.IMDFModelAccess;
import aquintos.mmregistry.IMetamodelIdentifier;

/**
 * Stand-in for the host's model context: the identity of one loaded model (its ID, metamodel and
 * database access).
 */
public interface IModelContext {

  String getId();

  IMetamodelIdentifier getMetamodelIdentifier();

  IMDFModelAccess<?, ?> getDB();
}
