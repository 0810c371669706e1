/*
 * Checks detection of more than one root object in a package, and the rule that extra roots of the
 * package type are tolerated while any other extra root makes the model inconsistent.
 */
package vi.mdf.nodsl.modeling.util.info;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.ModelInconsistentException;
import vi.mdf.nodsl.modeling.util.TestModel;

class MultipleRootsAnalyserTest {

  @Test
  void onlyRootsThatAreNoModelRootsAreAnError() {
    TestModel model = TestModel.create();
    // The test model starts with a single root, so no multiple roots are reported.
    assertFalse(MultipleRootsAnalyser.checkForMultipleRoots(model.pkg, true));

    model.pkg.create(TestModel.TPackage.class);
    // A second package object makes the check report multiple roots, yet the throwing check
    // accepts it, since that root is a package.
    assertTrue(MultipleRootsAnalyser.checkForMultipleRoots(model.pkg, true));
    assertDoesNotThrow(() -> MultipleRootsAnalyser.checkForMultipleRootsAndThrowException(model.pkg));

    MDFObject stray = model.pkg.create(TestModel.TElement.class);
    // Only the stray element, not the extra package, is listed, and its presence makes the
    // throwing check fail.
    assertEquals(List.of(stray), List.copyOf(MultipleRootsAnalyser.getNonRootMultipleRoots(model.pkg)));
    assertThrows(ModelInconsistentException.class,
        () -> MultipleRootsAnalyser.checkForMultipleRootsAndThrowException(model.pkg));
    // The text built for the strays includes each one's UUID.
    assertTrue(MultipleRootsAnalyser.buildMultipleRootsString(List.of(stray)).contains("UUID: " + stray.getUUID()));
  }
}
