package aquintos.mdf.mmregistry;

/**
 * Stand-in for the host's type IMDFMetamodelMetadata.
 */
public interface IMDFMetamodelMetadata {
}
