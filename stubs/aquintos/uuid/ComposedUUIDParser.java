package aquintos.uuid;

/**
 * Stand-in for the host's composed UUID parser: writes the parts of a {@link ComposedUUID} as one
 * string and reads them back.
 *
 * <p>The string form is
 * {@code [context "."] ["$"] object ["~" revision] ["@" branch] ["_" localReuseSequence]}: the
 * context UUID followed by a dot when there is one, a dollar sign for a container root, the object
 * UUID, then revision, branch UUID and local reuse sequence each after its marker when given (a
 * local reuse sequence of -1 is left out). UUIDs made by {@link UUIDFactory} contain none of the
 * marker characters, so a plain UUID parses as a non-root object UUID without any other part.
 */
public final class ComposedUUIDParser {

  private static final char CONTEXT_SEPARATOR = '.';

  private static final char ROOT_MARKER = '$';

  private static final char REVISION_MARKER = '~';

  private static final char BRANCH_MARKER = '@';

  private static final char LRS_MARKER = '_';

  private ComposedUUIDParser() {
  }

  /**
   * Writes the string form of the given parts; null parts are left out.
   */
  public static String composeUUID(String contextUUID, boolean isRoot, String objectUUID,
      String revision, String branchUUID, int localReuseSequence) {
    StringBuilder result = new StringBuilder();
    if (contextUUID != null) {
      result.append(contextUUID).append(CONTEXT_SEPARATOR);
    }
    if (isRoot) {
      result.append(ROOT_MARKER);
    }
    if (objectUUID != null) {
      result.append(objectUUID);
    }
    if (revision != null) {
      result.append(REVISION_MARKER).append(revision);
    }
    if (branchUUID != null) {
      result.append(BRANCH_MARKER).append(branchUUID);
    }
    if (localReuseSequence != ComposedUUID.NO_LOCAL_REUSE_SEQUENCE) {
      result.append(LRS_MARKER).append(localReuseSequence);
    }
    return result.toString();
  }

  /**
   * Reads the parts of a UUID string.
   *
   * @throws IllegalArgumentException for null or a malformed local reuse sequence
   */
  public static ComposedUUID parseComposedUUID(String uuid) {
    if (uuid == null) {
      throw new IllegalArgumentException("UUID must not be null");
    }
    ComposedUUID result = new ComposedUUID();
    String rest = uuid;
    int contextEnd = rest.indexOf(CONTEXT_SEPARATOR);
    if (contextEnd >= 0) {
      result.setContextUUID(rest.substring(0, contextEnd));
      rest = rest.substring(contextEnd + 1);
    }
    if (!rest.isEmpty() && rest.charAt(0) == ROOT_MARKER) {
      result.setRoot(true);
      rest = rest.substring(1);
    }
    int end = nextMarker(rest, 0);
    if (end > 0) {
      result.setObjectUUID(rest.substring(0, end));
    }
    while (end < rest.length()) {
      char marker = rest.charAt(end);
      int next = nextMarker(rest, end + 1);
      String value = rest.substring(end + 1, next);
      if (marker == REVISION_MARKER) {
        result.setRevision(value);
      } else if (marker == BRANCH_MARKER) {
        result.setBranchUUID(value);
      } else {
        try {
          result.setLocalReuseSequence(Integer.parseInt(value));
        } catch (NumberFormatException e) {
          throw new IllegalArgumentException("Malformed local reuse sequence in UUID " + uuid, e);
        }
      }
      end = next;
    }
    return result;
  }

  private static int nextMarker(String text, int from) {
    for (int i = from; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == REVISION_MARKER || c == BRANCH_MARKER || c == LRS_MARKER) {
        return i;
      }
    }
    return text.length();
  }

  public static String extractContextUUID(String uuid) {
    return parseComposedUUID(uuid).getContextUUID();
  }

  public static String extractObjectUUID(String uuid) {
    return parseComposedUUID(uuid).getObjectUUID();
  }

  public static boolean extractIsRoot(String uuid) {
    return parseComposedUUID(uuid).isRoot();
  }

  public static String extractRevision(String uuid) {
    return parseComposedUUID(uuid).getRevision();
  }

  /** See {@link ComposedUUID#getRevisionAsNumber()}. */
  public static long extractRevisionAsNumber(String uuid) {
    return parseComposedUUID(uuid).getRevisionAsNumber();
  }

  public static String extractBranchUUID(String uuid) {
    return parseComposedUUID(uuid).getBranchUUID();
  }

  public static int extractLocalReuseSequence(String uuid) {
    return parseComposedUUID(uuid).getLocalReuseSequence();
  }

  /** See {@link ComposedUUID#getVersionID()}. */
  public static String extractVersionID(String uuid) {
    return parseComposedUUID(uuid).getVersionID();
  }

  /**
   * @return the UUID without its context part
   */
  public static String extractContextlessID(String uuid) {
    ComposedUUID composed = parseComposedUUID(uuid);
    composed.setContextUUID(null);
    return composed.toString();
  }

  /**
   * @return the UUID without revision, branch and local reuse sequence
   */
  public static String extractVersionLessUUIDWithoutLRS(String uuid) {
    ComposedUUID composed = parseComposedUUID(uuid);
    composed.setRevision(null);
    composed.setBranchUUID(null);
    composed.setLocalReuseSequence(ComposedUUID.NO_LOCAL_REUSE_SEQUENCE);
    return composed.toString();
  }
}
