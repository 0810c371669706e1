package aquintos.uuid;

import java.util.Objects;

/**
 * Stand-in for the host's composed UUID: the parts an object's UUID string is made of. A context
 * UUID (the reuse context, null outside one), the object UUID relative to that context, the root
 * flag (the object is the root of a container), the revision (a number, a relative revision such
 * as "r1", or null), the branch UUID and the local reuse sequence (-1 when none is given).
 * {@link #toString()} gives the string form written by {@link ComposedUUIDParser}, which parses it
 * back into an equal instance.
 */
public class ComposedUUID implements Cloneable {

  /** Marks a relative revision: "r" followed by the number of revisions relative to the base. */
  public static final String RELATIVE_REVISION_PREFIX = "r";

  /** The local reuse sequence of a UUID that carries none. */
  public static final int NO_LOCAL_REUSE_SEQUENCE = -1;

  private String _contextUUID;

  private String _objectUUID;

  private boolean _root;

  private String _revision;

  private String _branchUUID;

  private int _localReuseSequence = NO_LOCAL_REUSE_SEQUENCE;

  public ComposedUUID() {
  }

  public ComposedUUID(String contextUUID, String objectUUID, boolean root, String revision,
      String branchUUID, int localReuseSequence) {
    _contextUUID = contextUUID;
    _objectUUID = objectUUID;
    _root = root;
    _revision = revision;
    _branchUUID = branchUUID;
    _localReuseSequence = localReuseSequence;
  }

  public String getContextUUID() {
    return _contextUUID;
  }

  public void setContextUUID(String contextUUID) {
    _contextUUID = contextUUID;
  }

  public String getObjectUUID() {
    return _objectUUID;
  }

  public void setObjectUUID(String objectUUID) {
    _objectUUID = objectUUID;
  }

  public boolean isRoot() {
    return _root;
  }

  public void setRoot(boolean root) {
    _root = root;
  }

  public String getRevision() {
    return _revision;
  }

  public void setRevision(String revision) {
    _revision = revision;
  }

  /** Sets a revision relative to the base revision, e.g. 1 gives "r1". */
  public void setRelativeRevision(long relativeRevision) {
    _revision = RELATIVE_REVISION_PREFIX + relativeRevision;
  }

  public boolean isRelativeRevision() {
    return isRelativeRevision(_revision);
  }

  /** True when the revision is null or relative. */
  public boolean isRevisionNullOrRelativeRevision() {
    return _revision == null || isRelativeRevision();
  }

  /**
   * @return the revision as a number (for a relative revision, its relative number); -1 when the
   *         revision is null or empty
   * @throws NumberFormatException when the revision is not a number
   */
  public long getRevisionAsNumber() {
    if (_revision == null || _revision.isEmpty()) {
      return -1;
    }
    if (isRelativeRevision()) {
      return Long.parseLong(_revision.substring(RELATIVE_REVISION_PREFIX.length()));
    }
    return Long.parseLong(_revision);
  }

  public String getBranchUUID() {
    return _branchUUID;
  }

  public void setBranchUUID(String branchUUID) {
    _branchUUID = branchUUID;
  }

  public int getLocalReuseSequence() {
    return _localReuseSequence;
  }

  public void setLocalReuseSequence(int localReuseSequence) {
    _localReuseSequence = localReuseSequence;
  }

  /**
   * The version ID: object UUID, root flag, revision and branch without context and local reuse
   * sequence. For a container root it is the UUID of its container type.
   */
  public String getVersionID() {
    return ComposedUUIDParser.composeUUID(null, _root, _objectUUID, _revision, _branchUUID,
        NO_LOCAL_REUSE_SEQUENCE);
  }

  static boolean isRelativeRevision(String revision) {
    return revision != null && revision.startsWith(RELATIVE_REVISION_PREFIX);
  }

  @Override
  public ComposedUUID clone() {
    try {
      return (ComposedUUID) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ComposedUUID)) {
      return false;
    }
    ComposedUUID other = (ComposedUUID) obj;
    return _root == other._root && _localReuseSequence == other._localReuseSequence
        && Objects.equals(_contextUUID, other._contextUUID)
        && Objects.equals(_objectUUID, other._objectUUID)
        && Objects.equals(_revision, other._revision)
        && Objects.equals(_branchUUID, other._branchUUID);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_contextUUID, _objectUUID, _root, _revision, _branchUUID,
        _localReuseSequence);
  }

  /**
   * @return the string form, see {@link ComposedUUIDParser}
   */
  @Override
  public String toString() {
    return ComposedUUIDParser.composeUUID(_contextUUID, _root, _objectUUID, _revision, _branchUUID,
        _localReuseSequence);
  }
}
