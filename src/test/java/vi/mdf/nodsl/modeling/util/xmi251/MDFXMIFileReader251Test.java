/*
 * Writes the test model with MDFXMIWriter251, edits the file text and reads it back with
 * MDFXMIFileReader251. It checks a namespace carrying a transitional mode and a many-valued
 * relation attribute left empty.
 */
package vi.mdf.nodsl.modeling.util.xmi251;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.model.OutermostPackage;
import vi.mdf.nodsl.modeling.TransitionalMode;
import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.TestModel.TElement;
import vi.mdf.nodsl.modeling.util.xmi.XMIReaderUtil;

class MDFXMIFileReader251Test {

  @TempDir
  File _dir;

  @Test
  void transitionalNamespaceReadsInRobustMode() throws Exception {
    TestModel model = TestModel.create();
    File file = new File(_dir, "model.xmi");
    new MDFXMIWriter251().writeModel(file, model.root, true, true);
    String xmi = Files.readString(file.toPath(), StandardCharsets.UTF_8);
    // This is the namespace the writer emits for the test metamodel. Asserting that it is present
    // ensures the replace below really edits the file.
    String namespace = "xmlns:vector=\"http://vendor.example/testmodel/1.0/\"";
    assertTrue(xmi.contains(namespace));

    for (TransitionalMode mode : new TransitionalMode[] { TransitionalMode.STRICT, TransitionalMode.TRANSITIONAL }) {
      // For each mode, the mode name and the segment 4 are appended after the version segment 1.0.
      // An unknown bogus attribute is inserted before number="1".
      Files.writeString(file.toPath(), xmi.replace(namespace, namespace.replace("1.0/", "1.0/" + mode + "/4"))
          .replace("number=\"1\"", "bogus=\"x\" number=\"1\""), StandardCharsets.UTF_8);
      // Header evaluation reads the mode back from the namespace path.
      assertEquals(mode, new MDFXMIFileReader251().evaluateHeaders(XMIReaderUtil.createFileReader(file)).getResult()
          .getTransitionalMode());

      OutermostPackage target = TestModel.newPackage();
      MDFXMIFileReader251 reader = new MDFXMIFileReader251();
      assertTrue(reader.read(file, new NullProgressMonitor(), target.getBridge()).isOK());
      // In both modes the read succeeds despite the bogus attribute, and number keeps its value 1.
      assertEquals(1, ((TElement) target.getElementByUUID(model.a.getUUID())).getNumber());
      // Only the transitional mode yields a report that mentions Element.bogus. The orElse(false)
      // treats a missing report as no mention, so strict mode passes with either no report or one
      // without bogus.
      assertEquals(mode == TransitionalMode.TRANSITIONAL, reader.getRobustModeSkippedElementsReport()
          .map(report -> report.toString().contains("Element.bogus")).orElse(false));
    }
  }

  @Test
  void emptyValueOfAManyValuedRelationReadsAsNoTargets() throws Exception {
    TestModel model = TestModel.create();
    File file = new File(_dir, "model.xmi");
    new MDFXMIWriter251().writeModel(file, model.root, true, true);
    String xmi = Files.readString(file.toPath(), StandardCharsets.UTF_8);
    // Every targets and sources attribute gets an empty value. The group reference $1 keeps each
    // attribute name.
    Files.writeString(file.toPath(), xmi.replaceAll("(targets|sources)=\"[^\"]*\"", "$1=\"\""), StandardCharsets.UTF_8);

    OutermostPackage target = TestModel.newPackage();
    assertTrue(new MDFXMIFileReader251().read(file, new NullProgressMonitor(), target.getBridge()).isOK());
    // An empty value reads as an empty list of targets rather than failing the read.
    assertTrue(((TElement) target.getElementByUUID(model.a.getUUID())).getTargets().isEmpty());
  }
}
