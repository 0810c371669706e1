package aquintos.mmregistry;

/**
 * Stand-in for the host's type IMetamodelIdentifier.
 */
public interface IMetamodelIdentifier {
}
