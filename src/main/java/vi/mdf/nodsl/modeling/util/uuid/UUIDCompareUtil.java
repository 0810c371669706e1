package vi.mdf.nodsl.modeling.util.uuid;

import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;

import java.util.Objects;

/**
 * Util class for comparison of different UUIDs that keeps track of different,
 * existing UUID formats and extract different kind of information from the UUID
 */
public class UUIDCompareUtil {

    /**
     * Checks if oldUUID and newUUID are of the same object but different branches
     */
    public static boolean isBranchChanged(String oldUUID, String newUUID) {
        ComposedUUID parsedOldUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
        ComposedUUID parsedNewUUID = ComposedUUIDParser.parseComposedUUID(newUUID);
        return isBranchChanged(parsedOldUUID, parsedNewUUID);
    }

    /**
     * Checks if old and new UUID are of the same object but different branches
     */
    public static boolean isBranchChanged(ComposedUUID parsedOldUUID, ComposedUUID parsedNewUUID) {
        // The object UUID of the old value must not be null; the branch comparison below is
        // null-safe, so two missing branches count as the same branch.
        boolean isSameTypeUUID = parsedOldUUID.getObjectUUID().equals(parsedNewUUID.getObjectUUID());
        boolean isSameBranch = Objects.equals(parsedOldUUID.getBranchUUID(), parsedNewUUID.getBranchUUID());

        return isSameTypeUUID && !isSameBranch;
    }

    /**
     * Checks if oldUUID and newUUID are of the same object but different revisions
     */
    public static boolean isRevisionChanged(String oldUUID, String newUUID) {
        ComposedUUID parsedOldUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
        ComposedUUID parsedNewUUID = ComposedUUIDParser.parseComposedUUID(newUUID);
        return isRevisionChanged(parsedOldUUID, parsedNewUUID);
    }

    /**
     * Checks if oldUUID and newUUID are of the same object but different revisions
     */
    public static boolean isRevisionChanged(ComposedUUID parsedOldUUID, ComposedUUID parsedNewUUID) {
        boolean isSameTypeUUID = parsedOldUUID.getObjectUUID().equals(parsedNewUUID.getObjectUUID());
        // Two missing revisions count as equal, so the result is false.
        boolean isSameRevision = Objects.equals(parsedOldUUID.getRevision(), parsedNewUUID.getRevision());

        return isSameTypeUUID && !isSameRevision;
    }

    /**
     * Checks if oldUUID and newUUID are of the same object
     */
    public static boolean isOfSameTypeUUID(String oldUUID, String newUUID) {
        ComposedUUID parsedOldUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
        ComposedUUID parsedNewUUID = ComposedUUIDParser.parseComposedUUID(newUUID);

        return parsedOldUUID.getObjectUUID().equals(parsedNewUUID.getObjectUUID());
    }

    /**
     * Checks if oldUUID and newUUID correspond to different reuse containers
     */
    public static boolean isReusageContainerChanged(String oldUUID, String newUUID) {
        // When both context UUIDs are missing, the result is false (no change).
        String oldContextUUID = ComposedUUIDParser.extractContextUUID(oldUUID);
        String newContextUUID = ComposedUUIDParser.extractContextUUID(newUUID);
        boolean isSameReusageContainer = Objects.equals(oldContextUUID, newContextUUID);
        return !isSameReusageContainer;
    }

    /**
     * Checks if the modification step from the old uuid to the new uuid can be counted as an incremental check out
     *
     * @param oldUUID for comparison
     * @param newUUID for comparison
     * @return true if the revision change as an increment, false otherwise
     */
    public static boolean isCheckout(String oldUUID, String newUUID) {
        ComposedUUID parsedOldUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
        ComposedUUID parsedNewUUID = ComposedUUIDParser.parseComposedUUID(newUUID);

        // The check requires the same context and the same object; a change of either is never a
        // checkout.
        if (!Objects.equals(parsedOldUUID.getContextUUID(), parsedNewUUID.getContextUUID())) {
            return false;
        }

        if (!Objects.equals(parsedOldUUID.getObjectUUID(), parsedNewUUID.getObjectUUID())) {
            return false;
        }

        // A relative revision in the new UUID is accepted whatever the old revision is.
        if (parsedNewUUID.isRelativeRevision()) {
            return true;
        }

        // normal checkout in the same branch
        if (parsedOldUUID.getRevisionAsNumber() == parsedNewUUID.getRevisionAsNumber() - 1) {
            return true;
        }

        // checkout from old revision into new branch
        if (!Objects.equals(parsedOldUUID.getBranchUUID(), parsedNewUUID.getBranchUUID())
                && parsedNewUUID.getRevisionAsNumber() == 0) {
            return true;
        }

        return false;
    }

    /**
     * check whether two given UUIDs are refereing to the same element (i.e. ignoring rvision as well as context)
     *
     * @param oldComposedUuid
     * @param newComposedUuid
     * <br/>
     * @return whether or not two objects are different
     */
    public static boolean isDifferentObject(ComposedUUID oldComposedUuid, ComposedUUID newComposedUuid) {
        return !oldComposedUuid.getObjectUUID().equals(newComposedUuid.getObjectUUID());
    }

    /**
     * check whether a revision change or a branch change has occured
     *
     * @return whether or not a revision or branch change occurred
     */
    public static boolean isDifferentRevisionOrBranch(ComposedUUID oldComposedUuid, ComposedUUID newComposedUuid) {
        // different revision or branch but same object
        if (oldComposedUuid.getObjectUUID().equals(newComposedUuid.getObjectUUID())) {
            // The revision and branch comparisons are null-safe; the object UUID of the old value
            // must not be null.
            if (!Objects.equals(oldComposedUuid.getRevision(), newComposedUuid.getRevision())
                    || !Objects.equals(oldComposedUuid.getBranchUUID(), newComposedUuid.getBranchUUID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * check whether a revision change or a branch change has occured
     *
     * @param oldUUID
     * @param newUUID
     * @return whether or not a revision or branch change occurred
     */
    public static boolean isDifferentRevisionOrBranch(String oldUUID, String newUUID) {
        ComposedUUID parsedOldUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
        ComposedUUID parsedNewUUID = ComposedUUIDParser.parseComposedUUID(newUUID);
        return isDifferentRevisionOrBranch(parsedOldUUID, parsedNewUUID);
    }

    /**
     * Checks whether the context has changed or not
     *
     * @param oldComposedUuid
     * @param newComposedUuid
     * @return whether or not the context UUIDs are different
     */
    public static boolean isDifferentContext(ComposedUUID oldComposedUuid, ComposedUUID newComposedUuid) {
        return !Objects.equals(oldComposedUuid.getContextUUID(), newComposedUuid.getContextUUID());
    }

    /**
     * Checks whether the LRS has changed or not. <br/>
     * This only makes sense if both UUIDs are in a Reuse Container and if both UUIDs are referring to the same Object
     * <b>AND <b/> if both UUIDs are referring to the same revision in a version control system.
     *
     * @param oldComposed
     * @param newComposed
     * @return true if the LRS differs while version and context are the same, false otherwise
     */
    public static boolean isDifferentLrs(ComposedUUID oldComposed, ComposedUUID newComposed) {
        // The version ID and context of the old value must be non-null; equal LRS values give
        // false whatever the version or context is.
        return oldComposed.getLocalReuseSequence() != newComposed.getLocalReuseSequence()
                && oldComposed.getVersionID().equals(newComposed.getVersionID())
                && oldComposed.getContextUUID().equals(newComposed.getContextUUID());
    }

    /**
     *
     * @param uuid1: object1 UUID
     * @param uuid2: object2 UUID
     * @return true if uuid1 and uuid2 differ in context, object and branch, otherwise false
     */
    public static boolean isDifferentContextObjectBranch(String uuid1, String uuid2) {
        ComposedUUID parsedUuid1 = ComposedUUIDParser.parseComposedUUID(uuid1);
        ComposedUUID parsedUuid2 = ComposedUUIDParser.parseComposedUUID(uuid2);
        // All three parts must differ; a match in any one of context, object or branch gives
        // false.
        return isDifferentContext(parsedUuid1, parsedUuid2) && isDifferentObject(parsedUuid1, parsedUuid2)
                && !Objects.equals(parsedUuid1.getBranchUUID(), parsedUuid2.getBranchUUID());
    }

}
