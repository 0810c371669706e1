package aquintos.mmregistry;

import java.util.Objects;

/**
 * Stand-in for the host's metamodel identifier: ID and version, and for a transitional metamodel
 * the transitional version and whether it is strict. Equal by all of them.
 */
public class MetamodelIdentifier implements IMetamodelIdentifier {

  private final String _id;

  private final String _version;

  private final String _transitionalVersion;

  private final boolean _strict;

  public MetamodelIdentifier(String id, String version) {
    this(id, version, null, false);
  }

  /**
   * @param transitionalVersion the transitional version, or null
   * @param strict whether the transitional mode is strict
   */
  public MetamodelIdentifier(String id, String version, String transitionalVersion,
      boolean strict) {
    _id = id;
    _version = version;
    _transitionalVersion = transitionalVersion;
    _strict = strict;
  }

  @Override
  public String getId() {
    return _id;
  }

  @Override
  public String getVersion() {
    return _version;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof MetamodelIdentifier)) {
      return false;
    }
    MetamodelIdentifier other = (MetamodelIdentifier) obj;
    return _strict == other._strict && Objects.equals(_id, other._id)
        && Objects.equals(_version, other._version)
        && Objects.equals(_transitionalVersion, other._transitionalVersion);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_id, _version, _transitionalVersion, _strict);
  }

  @Override
  public String toString() {
    return _id + "/" + _version + (_transitionalVersion != null ? "/" + _transitionalVersion : "");
  }
}
