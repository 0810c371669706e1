/*
 * Checks that IntegrationTargetCandidateUtil.dereferenceITC clears the integration target
 * candidate of an item and of the items below it. Items outside that subtree keep theirs, even
 * when they point into it.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RItem;

class IntegrationTargetCandidateUtilTest {

  @Test
  void clearsTheCandidatesInTheSubtreeOnly() {
    ReuseModel m = ReuseModel.create();
    RItem top = m.item(m.folder, "top");
    RItem below = m.item(top, "below");
    RItem outside = m.item(m.folder, "outside");
    // top and below both point at outside, an item beyond the cleared subtree.
    top.mdfSetIntegrationTargetCandidate(outside);
    below.mdfSetIntegrationTargetCandidate(outside);
    // outside points at top, which lies inside the subtree being cleared.
    outside.mdfSetIntegrationTargetCandidate(top);

    IntegrationTargetCandidateUtil.dereferenceITC(top);

    assertNull(top.mdfGetIntegrationTargetCandidate());
    assertNull(below.mdfGetIntegrationTargetCandidate());
    assertSame(top, outside.mdfGetIntegrationTargetCandidate());
  }
}
