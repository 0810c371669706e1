package aquintos.mm.impl.m2m.rm3.core;

import com.elredor.generalStore.model.IModelBridge;

/**
 * Stand-in for the host's outermost package as model-to-model transformations see it: the whole
 * model of one metamodel, with {@code T} the type of its elements.
 */
public interface IOutermostPackage<T> {

  IModelBridge<T, ?, ?, ?> getModelBridge();

  String getMetaModelName();

  String getMetaModelVersion();
}
