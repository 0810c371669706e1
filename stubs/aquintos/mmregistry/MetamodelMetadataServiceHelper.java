package aquintos.mmregistry;

import java.util.Collection;
import java.util.Collections;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Stand-in for the host's lookup of metamodel metadata services: finds the service registered
 * with the service properties of a metamodel's ID and version.
 */
public final class MetamodelMetadataServiceHelper {

  /** Service property holding the metamodel ID. */
  public static final String METAMODEL_ID = "metamodel.id";

  /** Service property holding the metamodel version. */
  public static final String METAMODEL_VERSION = "metamodel.version";

  private MetamodelMetadataServiceHelper() {
  }

  /**
   * @return the highest ranked metadata service of the metamodel, null if none is registered
   */
  public static ServiceReference<IMetamodelMetadata> getServiceReference(BundleContext context,
      IMetamodelIdentifier identifier) {
    String filter = "(&(" + METAMODEL_ID + "=" + escape(identifier.getId()) + ")("
        + METAMODEL_VERSION + "=" + escape(identifier.getVersion()) + "))";
    Collection<ServiceReference<IMetamodelMetadata>> references;
    try {
      references = context.getServiceReferences(IMetamodelMetadata.class, filter);
    } catch (InvalidSyntaxException e) {
      throw new IllegalArgumentException("Invalid metamodel identifier " + identifier, e);
    }
    return references.isEmpty() ? null : Collections.max(references);
  }

  /** Escapes the characters that have a meaning in an OSGi filter value. */
  private static String escape(String value) {
    StringBuilder result = new StringBuilder();
    for (char c : String.valueOf(value).toCharArray()) {
      if (c == '\\' || c == '*' || c == '(' || c == ')') {
        result.append('\\');
      }
      result.append(c);
    }
    return result.toString();
  }
}
