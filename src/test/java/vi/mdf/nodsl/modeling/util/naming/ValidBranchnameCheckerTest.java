/*
 * Checks ValidBranchnameChecker.validate. An allowed branch name gives an OK ResultStatus that
 * carries the given result object. A name with a forbidden character, a blank name or a null name
 * gives an error status.
 */
package vi.mdf.nodsl.modeling.util.naming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import aquintos.utilities.status.ResultStatus;
import vi.mdf.nodsl.modeling.util.RunningBundle;

class ValidBranchnameCheckerTest {

  @BeforeAll
  static void startBundle() {
    RunningBundle.framework();
  }

  @Test
  void acceptsBranchNamesWithoutForbiddenCharacters() {
    // Blanks around the name do not make it invalid.
    IStatus ok = ValidBranchnameChecker.validate(" release-2.1 ", "ref");
    assertTrue(ok.isOK());
    // The second argument is handed back as the status result.
    assertEquals("ref", ((ResultStatus<?>) ok).getResult());
    // a trailing " (...)" is the temporary index, not part of the name
    assertTrue(ValidBranchnameChecker.validate("main (1?)", "ref").isOK());

    // '#' is a forbidden character and gives an ERROR status.
    IStatus invalid = ValidBranchnameChecker.validate("fix#12", "ref");
    assertEquals(IStatus.ERROR, invalid.getSeverity());
    assertTrue(invalid.getMessage().startsWith("The branch name is invalid"), invalid.getMessage());
    // The bracket suffix is skipped only at the end, so a '?' before it still fails.
    assertFalse(ValidBranchnameChecker.validate("what? (1)", "ref").isOK());
    // Blank and null names both fail.
    assertFalse(ValidBranchnameChecker.validate("  ", "ref").isOK());
    assertFalse(ValidBranchnameChecker.validate(null, "ref").isOK());
  }
}
