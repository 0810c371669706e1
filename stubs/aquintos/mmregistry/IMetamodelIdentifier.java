package aquintos.mmregistry;

/**
 * Stand-in for the host's identifier of a metamodel: its ID and version.
 */
public interface IMetamodelIdentifier {

  String getId();

  String getVersion();
}
