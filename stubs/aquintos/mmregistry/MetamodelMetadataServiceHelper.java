package aquintos.mmregistry;

/**
 * Stand-in for the host's class MetamodelMetadataServiceHelper.
 */
public class MetamodelMetadataServiceHelper {
}
