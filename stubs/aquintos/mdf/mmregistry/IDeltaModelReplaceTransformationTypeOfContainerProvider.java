package aquintos.mdf.mmregistry;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's metamodel-specific provider of the container that takes types a
 * replace transformation had to localize.
 */
public interface IDeltaModelReplaceTransformationTypeOfContainerProvider {

  /** A created container and the relation that holds its children. */
  public interface AdditionalArtifactsContainer {

    MDFObject getContainer();

    /** Name of the composite relation from the container to its children. */
    String getContainerToChildrenRelationName();
  }

  /** Creates a container with the given name below the root for artifacts of the base object. */
  AdditionalArtifactsContainer createContainerForAdditionalArtifacts(MDFObject root, MDFObject baseObject, String name);
}
