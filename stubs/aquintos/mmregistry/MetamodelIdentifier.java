package aquintos.mmregistry;

/**
 * Stand-in for the host's class MetamodelIdentifier.
 */
public class MetamodelIdentifier {
}
