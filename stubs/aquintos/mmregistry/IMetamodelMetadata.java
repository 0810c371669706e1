package aquintos.mmregistry;

/**
 * Stand-in for the host's metadata of a metamodel, registered as an OSGi service per metamodel
 * with the service properties {@link MetamodelMetadataServiceHelper#METAMODEL_ID} and
 * {@link MetamodelMetadataServiceHelper#METAMODEL_VERSION}.
 */
public interface IMetamodelMetadata {
}
