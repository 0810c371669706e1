package aquintos.mdf.mmregistry;

/**
 * Stand-in for the host's type IDeltaModelReplaceTransformationTypeOfContainerProvider.
 */
public interface IDeltaModelReplaceTransformationTypeOfContainerProvider {

  public interface AdditionalArtifactsContainer {
  }
}
