/*
 * Checks CheckoutBranchUtil on a VersionedModel. createBranchRaw with the default revision
 * incrementor checks out user and its feature as revision 2. createBranch gives type a new branch
 * named Variant that starts at revision 0.
 */
package vi.mdf.nodsl.modeling.util.checkout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;

class CheckoutBranchUtilTest {

  @Test
  void aNewRevisionLeavesTheOtherReusesBehindAndANewBranchStartsAtZero() {
    VersionedModel m = VersionedModel.create();
    MDFObject reuse = m.pkg.reuse(m.user, m.root);
    MDFObject reusedFeature = reuse.children().findFirst().orElseThrow();

    // Only user and feature are returned; the reuse made from user stays at revision 1.
    assertEquals(Set.of(m.user, m.feature), Set.copyOf(CheckoutBranchUtil.createBranchRaw(null, null,
        CheckoutBranchUtil.getDefaultRevisionIncrementor(m.user), m.user)));
    assertEquals("2", m.user.mdfGetRevision());
    assertTrue(m.user.isCheckedout() && m.feature.isCheckedout());
    // After the new revision neither the reuse nor its feature counts as a newest revision.
    assertFalse(reuse.mdfIsNewestRevision() || reusedFeature.mdfIsNewestRevision());
    assertEquals("1", reuse.mdfGetRevision());

    String branch = m.type.mdfGetBranch();
    CheckoutBranchUtil.createBranch("Variant", m.type);
    assertNotEquals(branch, m.type.mdfGetBranch());
    assertEquals("Variant", m.type.mdfGetBranchDisplayName());
    assertEquals("0", m.type.mdfGetRevision());
    assertTrue(m.type.isCheckedout());
  }
}
