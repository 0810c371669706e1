package aquintos.uuid;

import java.util.Objects;

/**
 * Stand-in for the host's composed UUID helpers: comparisons of parts of two UUID strings and the
 * branch adaption of a composed UUID.
 */
public final class ComposedUUIDUtil {

  private ComposedUUIDUtil() {
  }

  /**
   * Gives the composed UUID a branch: the given one, or by default the object UUID itself.
   */
  public static void adaptComposedUUIDForBranchSupport(ComposedUUID uuid, String branchUUID) {
    uuid.setBranchUUID(branchUUID != null ? branchUUID : uuid.getObjectUUID());
  }

  public static boolean isObjectUUIDChanged(String uuid1, String uuid2) {
    return !Objects.equals(ComposedUUIDParser.extractObjectUUID(uuid1),
        ComposedUUIDParser.extractObjectUUID(uuid2));
  }

  public static boolean isSameBranch(String uuid1, String uuid2) {
    return Objects.equals(ComposedUUIDParser.extractBranchUUID(uuid1),
        ComposedUUIDParser.extractBranchUUID(uuid2));
  }

  public static boolean isRelativeRevision(String uuid) {
    return ComposedUUIDParser.parseComposedUUID(uuid).isRelativeRevision();
  }
}
