/*
 * Checks how an inferred identity "xmiid:number" splits into the XMI-ID and a long succession
 * number. Input that does not fit gives null, and a non-numeric number throws.
 */
package vi.mdf.nodsl.modeling.util.filesupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import aquintos.utilities.Pair;

import vi.mdf.nodsl.modeling.util.RunningBundle;

class InferredIdentityUtilityTest {

  @BeforeAll
  static void start() {
    RunningBundle.framework();
  }

  @Test
  void inferredIdentityGivesXmiidAndSuccessionNumber() {
    assertEquals(new Pair<>("17", 42L), InferredIdentityUtility.getXmiidSuccessionNumber("17:42", "uuid"));
    // The assertion message marks an XMI-ID of this form as a new object, so no identity is
    // inferred.
    assertNull(InferredIdentityUtility.getXmiidSuccessionNumber("X1:42", "uuid"), "new object");
    // The part after the colon is empty, so no number can be read.
    assertNull(InferredIdentityUtility.getXmiidSuccessionNumber("17:", "uuid"), "wrong format");
    assertNull(InferredIdentityUtility.getXmiidSuccessionNumber(null, "uuid"));
    // The number part is parsed as a long, and text there ends in NumberFormatException instead of
    // null.
    assertThrows(NumberFormatException.class, () -> InferredIdentityUtility.getXmiidSuccessionNumber("17:x", "uuid"));
  }
}
