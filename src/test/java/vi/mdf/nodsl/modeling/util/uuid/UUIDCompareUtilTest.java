/*
 * Exercises the UUIDCompareUtil predicates on pairs of composed UUID strings that differ only in
 * context, object, revision or branch, and checks when one UUID counts as a checkout of another.
 * The framework is started once before all tests.
 */
package vi.mdf.nodsl.modeling.util.uuid;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;
import vi.mdf.nodsl.modeling.util.RunningBundle;

class UUIDCompareUtilTest {

  @BeforeAll
  static void startBundle() {
    RunningBundle.framework();
  }

  /**
   * Builds the string form of a non-root composed UUID without a local reuse sequence, so each
   * test varies only the four parts passed in.
   */
  private static String uuid(String context, String object, String revision, String branch) {
    return new ComposedUUID(context, object, false, revision, branch, ComposedUUID.NO_LOCAL_REUSE_SEQUENCE).toString();
  }

  @Test
  void comparesTheChangedPartsOfTwoUUIDs() {
    String base = uuid("ctx", "obj", "3", "main");
    assertTrue(UUIDCompareUtil.isRevisionChanged(base, uuid("ctx", "obj", "4", "main")));
    assertFalse(UUIDCompareUtil.isBranchChanged(base, uuid("ctx", "obj", "4", "main")));
    assertTrue(UUIDCompareUtil.isBranchChanged(base, uuid("ctx", "obj", "0", "dev")));
    // A new branch with a different object UUID is not reported as a branch change, so a branch
    // change is only seen for the same object.
    assertFalse(UUIDCompareUtil.isBranchChanged(base, uuid("ctx", "other", "0", "dev")));
    assertTrue(UUIDCompareUtil.isReusageContainerChanged(base, uuid("ctx2", "obj", "3", "main")));
    assertTrue(UUIDCompareUtil.isDifferentContextObjectBranch(base, uuid("ctx2", "other", "3", "dev")));
    // With the branch unchanged the result is false, even though context and object both differ.
    assertFalse(UUIDCompareUtil.isDifferentContextObjectBranch(base, uuid("ctx2", "other", "3", "main")));

    // Two UUIDs alike except for reuse sequences 1 and 2 are reported as different.
    ComposedUUID reuse1 = new ComposedUUID("ctx", "obj", false, "3", "main", 1);
    ComposedUUID reuse2 = new ComposedUUID("ctx", "obj", false, "3", "main", 2);
    assertTrue(UUIDCompareUtil.isDifferentLrs(reuse1, reuse2));
    // A UUID without a local reuse sequence is not reported as different from one with sequence 1,
    // even though its revision differs as well.
    assertFalse(UUIDCompareUtil.isDifferentLrs(reuse1, ComposedUUIDParser.parseComposedUUID(uuid("ctx", "obj", "4", "main"))));
  }

  @Test
  void checkoutIsTheNextRevisionANewBranchOrARelativeRevision() {
    // From revision 3 on main, the next revision 4, revision 0 on a new branch, and the relative
    // revision "r1" all count as a checkout. Skipping to 5, starting a branch at 1, or changing
    // the context or object do not.
    String base = uuid("ctx", "obj", "3", "main");
    assertTrue(UUIDCompareUtil.isCheckout(base, uuid("ctx", "obj", "4", "main")));
    assertTrue(UUIDCompareUtil.isCheckout(base, uuid("ctx", "obj", "0", "dev")));
    assertTrue(UUIDCompareUtil.isCheckout(base, uuid("ctx", "obj", "r1", "main")));
    assertFalse(UUIDCompareUtil.isCheckout(base, uuid("ctx", "obj", "5", "main")));
    assertFalse(UUIDCompareUtil.isCheckout(base, uuid("ctx", "obj", "1", "dev")));
    assertFalse(UUIDCompareUtil.isCheckout(base, uuid("ctx2", "obj", "4", "main")));
    assertFalse(UUIDCompareUtil.isCheckout(base, uuid("ctx", "other", "4", "main")));
  }
}
