/*
 * Reads XMI 1.1 files written from the shared test model, after editing their text, to test robust
 * mode, header-only evaluation and objects that are already present. Each test calls write11,
 * which exports the model into the temporary directory and applies text replacements. The file is
 * then read into a new package or only its header is evaluated.
 */
package vi.mdf.nodsl.modeling.util.xmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import aquintos.mdf.xmisynchronize.MDFXMIReaderException;
import aquintos.mdf.xmisynchronize.XMIExporterVersion;
import host.model.OutermostPackage;
import ru.novosoft.mdf.ext.MDFObject;
import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.TestModel.TElement;
import vi.status.nodsl.base.IResultStatus;

class MDFXMIFileReader11Test {

  @TempDir
  File _dir;

  /**
   * JUnit builds a new instance for each test, so each test writes from its own freshly created
   * model.
   */
  private final TestModel _model = TestModel.create();

  @Test
  void robustModeSkipsUnknownAttributesAndReadsAffixedOnes() throws Exception {
    // The first element's number attribute with value 1 is replaced by a prefixed attribute
    // carrying 7, followed by an attribute named bogus that the metamodel lacks.
    File file = write11("number=\"1\"", "\u20ac1number=\"7\" bogus=\"x\"");

    // The same file is read first in strict mode and then in robust mode, each time into a new
    // package.
    for (boolean robust : new boolean[] { false, true }) {
      OutermostPackage target = TestModel.newPackage();
      MDFXMIFileReader reader = new MDFXMIFileReader();
      reader.setRobustMode(robust);
      assertTrue(reader.read(file, new NullProgressMonitor(), target.getBridge()).isOK());

      TElement a = (TElement) target.getElementByUUID(_model.a.getUUID());
      // Both reads succeed. The strict read leaves the number at 0, while the robust read takes
      // the prefixed value 7. The name of b reads the same either way.
      assertEquals(robust ? 7 : 0, a.getNumber());
      assertEquals("b", ((TElement) target.getElementByUUID(_model.b.getUUID())).getName());
      // Only robust mode yields a report. It counts the one skipped bogus value and does not
      // mention number, because the prefixed attribute was read rather than skipped.
      assertEquals(robust, reader.getRobustModeSkippedElementsReport().isPresent());
      if (robust) {
        String report = reader.getRobustModeSkippedElementsReport().get().toString();
        assertTrue(report.contains("Element.bogus: 1 value(s)"), report);
        assertFalse(report.contains("number"), report);
      }
    }
  }

  @Test
  void evaluationReadsTheHeaderWithoutCreatingAModel() throws Exception {
    // The metamodel name is replaced by one with no registered metamodel. Header evaluation still
    // yields that name, XMI version "1.1" and the namespace map, but a full read throws.
    File file = write11("xmi.name=\"testmodel\"", "xmi.name=\"unregistered\"");

    MDFXMIEvaluationResult result = new MDFXMIFileReader11().evaluateHeaders(XMIReaderUtil.createFileReader(file))
        .getResult();
    assertEquals("unregistered", result.getMmName());
    assertEquals("1.1", result.getXmiVersion());
    // The namespace map is keyed by the prefix.
    assertEquals("http://test/testmodel", result.getNsURIs().get("a"));
    // reading needs a model of the metamodel, which does not exist
    assertThrows(MDFXMIReaderException.class, () -> new MDFXMIFileReader11().read(file, new NullProgressMonitor()));
  }

  @Test
  void objectsTheModelHoldsAlreadyAreDroppedAsDuplicates() throws Exception {
    File file = write11();
    OutermostPackage target = TestModel.newPackage();
    assertTrue(new MDFXMIFileReader().read(file, new NullProgressMonitor(), target.getBridge()).isOK());

    // The second read of the same file goes into the same package, where every object's UUID
    // already exists.
    IResultStatus<MDFObject> again = new MDFXMIFileReader().read(file, new NullProgressMonitor(), target.getBridge());

    // The status is an error, yet the package still holds exactly five objects and one root, so
    // the duplicates were dropped rather than added.
    assertEquals(IStatus.ERROR, again.getSeverity());
    assertEquals(5, target.getUUID2MDFObject().size());
    assertEquals(1, target.getRoots().size());
  }

  /** Writes the model as XMI 1.1 and replaces text in the file (pairs of text and replacement). */
  private File write11(String... replacements) throws Exception {
    // The file has a fixed name, so each call overwrites the file written by the previous call in
    // the same test.
    File file = new File(_dir, "model.xmi");
    new MDFXMIWriter(XMIExporterVersion.V_1_1_0).writeModel(file, _model.root, true, true);
    String xmi = Files.readString(file.toPath(), StandardCharsets.UTF_8);
    // The arguments come in pairs of search text and replacement. An odd count makes
    // replacements[i + 1] fall out of range.
    for (int i = 0; i < replacements.length; i += 2) {
      // Each search text must occur, so a change in the writer's output fails the test instead of
      // leaving the file unedited.
      assertTrue(xmi.contains(replacements[i]));
      xmi = xmi.replace(replacements[i], replacements[i + 1]);
    }
    Files.writeString(file.toPath(), xmi, StandardCharsets.UTF_8);
    return file;
  }
}
