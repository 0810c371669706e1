/*
 * Checks XmiIdUtil.isNewObjectXmiId on an id starting with a letter, a digit-only id, the empty
 * string and null, after starting the framework once.
 */
package vi.mdf.nodsl.modeling.util.xmiid;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.util.RunningBundle;

class XmiIdUtilTest {

  @BeforeAll
  static void startBundle() {
    RunningBundle.framework();
  }

  @Test
  void newObjectsHaveXmiIdsNotStartingWithADigit() {
    assertTrue(XmiIdUtil.isNewObjectXmiId("N12"));
    assertFalse(XmiIdUtil.isNewObjectXmiId("12"));
    // The empty string and null both give false rather than throwing.
    assertFalse(XmiIdUtil.isNewObjectXmiId(""));
    assertFalse(XmiIdUtil.isNewObjectXmiId(null));
  }
}
