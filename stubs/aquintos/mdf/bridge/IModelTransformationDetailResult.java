package aquintos.mdf.bridge;

/**
 * Stand-in for the host's enumeration IModelTransformationDetailResult.
 */
public enum IModelTransformationDetailResult {
}
