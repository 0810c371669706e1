/*
 * Checks how an index suffix such as "(2)" or a temporary "(12?)" at the end of a branch name is
 * stripped, read and recognised.
 */
package vi.mdf.nodsl.modeling.util.checkout.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CheckoutBranchNameIndexUtilTest {

  @Test
  void theIndexSuffixOfABranchNameIsRecognisedOnlyAtTheEnd() {
    assertEquals("Main", CheckoutBranchNameIndexUtil.getBranchNameWithoutIndex("Main (12?)"));
    assertEquals("Main", CheckoutBranchNameIndexUtil.getBranchNameWithoutIndex("Main (2)"));
    // A suffix followed by more text is not an index, so the name is kept whole.
    assertEquals("Main (2) copy", CheckoutBranchNameIndexUtil.getBranchNameWithoutIndex("Main (2) copy"));
    assertEquals(12, CheckoutBranchNameIndexUtil.getIndexFromBranchName("Main (12?)"));
    // Of two suffixes only the last counts, giving 2.
    assertEquals(2, CheckoutBranchNameIndexUtil.getIndexFromBranchName("A (1) (2)"));
    // A name without a suffix has index 0.
    assertEquals(0, CheckoutBranchNameIndexUtil.getIndexFromBranchName("Main"));
    assertTrue(CheckoutBranchNameIndexUtil.hasTemporaryIndex("Main (3?)"));
    // A plain index is not temporary, and a null name gives false rather than failing.
    assertFalse(CheckoutBranchNameIndexUtil.hasTemporaryIndex("Main (3)") || CheckoutBranchNameIndexUtil.hasTemporaryIndex(null));
  }
}
