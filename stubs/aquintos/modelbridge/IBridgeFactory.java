package aquintos.modelbridge;

import com.elredor.generalStore.model.IModelBridge;

import aquintos.mmregistry.IMetamodelIdentifier;

/**
 * Stand-in for the host's factory of model bridges (an OSGi service): creates the bridge, with
 * its outermost package, of a metamodel.
 */
public interface IBridgeFactory {

  /** @return a new bridge with the initial content of the metamodel */
  IModelBridge<?, ?, ?, ?> create(IMetamodelIdentifier metamodelIdentifier);

  /** @return a new bridge with an empty outermost package */
  IModelBridge<?, ?, ?, ?> createWithNoContents(IMetamodelIdentifier metamodelIdentifier);
}
