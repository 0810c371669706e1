package host.model;

import aquintos.mmregistry.IMetamodelIdentifier;
import aquintos.modelbridge.IBridgeFactory;
import aquintos.uuid.UUIDFactory;

import com.elredor.generalStore.model.IModelBridge;

import org.osgi.service.component.annotations.Component;

/**
 * Part of the stand-in host's in-memory repository: the bridge factory service, registered as an
 * OSGi component. It creates a new, empty, temporary outermost package (with its bridge) of a
 * metamodel registered under the identifier's id ({@link MetaModel#register()}); a metamodel
 * defined in code has no initial content, so both kinds of creation give an empty package.
 */
@Component(service = IBridgeFactory.class)
public class BridgeFactory implements IBridgeFactory {

  /** @throws IllegalArgumentException if no metamodel is registered under the identifier's id */
  @Override
  public IModelBridge<?, ?, ?, ?> create(IMetamodelIdentifier metamodelIdentifier) {
    return createWithNoContents(metamodelIdentifier);
  }

  @Override
  public IModelBridge<?, ?, ?, ?> createWithNoContents(IMetamodelIdentifier metamodelIdentifier) {
    MetaModel metaModel = MetaModel.forIdentifier(metamodelIdentifier);
    if (metaModel == null) {
      throw new IllegalArgumentException("No metamodel is registered for " + metamodelIdentifier);
    }
    return new OutermostPackage(metaModel, UUIDFactory.createUUID(), true).getModelBridge();
  }
}
