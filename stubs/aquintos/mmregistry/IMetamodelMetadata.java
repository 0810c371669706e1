package aquintos.mmregistry;

/**
 * Stand-in for the host's type IMetamodelMetadata.
 */
public interface IMetamodelMetadata {
}
