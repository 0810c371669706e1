/*
 * Checks the XMI header evaluation of MDFXMIFileReader for 2.5.1 and 1.1 files given as plain
 * files, zip archives or character streams. It also checks the version check each reader makes on
 * the start of a file, and that a stream failing mid-read leaves the target package empty. Two
 * header templates hold a %s slot for the notice, filled either with
 * HeaderUtilities.createNotice() or with a placeholder "0". The framework is started once before
 * all tests.
 */
package vi.mdf.nodsl.modeling.util.xmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import aquintos.utilities.UtilitiesAccess;
import aquintos.utilities.fileaccess.IReader;
import aquintos.utilities.io.AuthorityMode;
import host.model.OutermostPackage;
import vi.mdf.nodsl.modeling.TransitionalMode;
import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.xmi251.MDFXMIFileReader251;
import vi.mdf.nodsl.modeling.util.xmi251.MDFXMIWriter251;
import vi.status.nodsl.base.IResultStatus;

class MDFXMIFileReaderTest {

  /** An XMI 2.5.1 model file as MDFXMIWriter251 lays it out, up to its documentation block. */
  private static final String XMI_251 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<xmi:XMI xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:vector=\"http://vendor.example/Mm/3/STRICT/7/\" xmi:label=\"42\">\n"
      + "  <xmi:documentation>\n    <exporter>ModelTool</exporter>\n    <exporterVersion>2.5.1</exporterVersion>\n"
      + "    <notice>%s</notice>\n  </xmi:documentation>\n  <vector:Thing xmi:id=\"1\"/>\n</xmi:XMI>\n";

  /** An XMI 1.1 model file as MDFXMIWriter11 and MDFXMIHeaderAppender lay it out. */
  private static final String XMI_11 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<XMI xmi.version=\"1.1\" xmlns:UML=\"omg.org/UML/1.4\">\n<XMI.header>\n"
      + "<XMI.metamodel xmi.name=\"Mm\" xmi.version=\"3\" xmi.metamodelChangeId=\"42\"/>\n<XMI.documentation>\n"
      + "<XMI.exporter>ModelTool</XMI.exporter>\n<XMI.exporterVersion>1.1.0</XMI.exporterVersion>\n"
      + "<XMI.notice>%s</XMI.notice>\n</XMI.documentation>\n</XMI.header>\n<XMI.content/>\n</XMI>\n";

  @TempDir
  File _dir;

  @BeforeAll
  static void start() {
    RunningBundle.framework();
  }

  @Test
  void headerOfAModelFileIsEvaluated() throws Exception {
    File file = new File(_dir, "model.xmi");
    // The bytes are written as UTF-8, matching the encoding declared in the XML prolog.
    Files.write(file.toPath(), String.format(XMI_251, HeaderUtilities.createNotice()).getBytes(StandardCharsets.UTF_8));

    IResultStatus<MDFXMIEvaluationResult> status = new MDFXMIFileReader().evaluateHeaders(XMIReaderUtil.createFileReader(file));

    assertTrue(status.isOK(), status::toString);
    MDFXMIEvaluationResult result = status.getResult();
    assertEquals("2.5.1", result.getXmiVersion());
    assertEquals("Mm", result.getMmName());
    assertEquals("3", result.getMmVersion());
    // The mode and transitional version come from the namespace path, while the exporter and its
    // version come from the documentation block.
    assertEquals(TransitionalMode.STRICT, result.getTransitionalMode());
    assertEquals("7", result.getTransitionalVersion());
    assertEquals("ModelTool", result.getExporter());
    assertEquals("2.5.1", result.getExporterVersion());
    // The namespace map keeps the full URI under its prefix.
    assertEquals("http://vendor.example/Mm/3/STRICT/7/", result.getNsURIs().get("vector"));
  }

  @Test
  void olderFormatIsEvaluatedFromAnArchiveAndFromAStream() throws Exception {
    String xmi = String.format(XMI_11, HeaderUtilities.createNotice());
    File archive = new File(_dir, "model.zip");
    // The archive holds the single entry model.xmi. Closing the zip in try-with-resources finishes
    // the archive before it is read.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
      zip.putNextEntry(new ZipEntry("model.xmi"));
      zip.write(xmi.getBytes(StandardCharsets.UTF_8));
    }

    // One reader comes from the archive file and one reads the same text in memory. Both must
    // yield the same header values.
    for (IReader reader : new IReader[] { XMIReaderUtil.createFileReader(archive),
        UtilitiesAccess.getFileReaderFactory().createFileReader(new StringReader(xmi), null) }) {
      MDFXMIEvaluationResult result = new MDFXMIFileReader().evaluateHeaders(reader).getResult();
      assertEquals("1.1", result.getXmiVersion());
      assertEquals("Mm", result.getMmName());
      assertEquals("3", result.getMmVersion());
      assertEquals("1.1.0", result.getExporterVersion());
      assertEquals("omg.org/UML/1.4", result.getNsURIs().get("UML"));
    }
  }

  @Test
  void eachReaderRecognisesOnlyItsVersionInTheFirstFiveLines() throws IOException {
    // The notice slot holds "0", since only the first lines matter for version detection.
    String xmi11 = String.format(XMI_11, "0");
    String xmi251 = String.format(XMI_251, "0");
    assertTrue(new MDFXMIFileReader11().canReadXmiVersion(reader(xmi11)));
    assertFalse(new MDFXMIFileReader11().canReadXmiVersion(reader(xmi251)));
    assertTrue(new MDFXMIFileReader251().canReadXmiVersion(reader(xmi251)));
    assertFalse(new MDFXMIFileReader251().canReadXmiVersion(reader(xmi11)));
    assertFalse(new MDFXMIFileReader251().canReadXmiVersion(reader("\n\n\n\n\n" + xmi251)));
    // The general reader accepts the 1.1 text as well.
    assertTrue(new MDFXMIFileReader().canReadXmiVersion(reader(xmi11)));
  }

  @Test
  void streamThatBreaksOffWhileBeingCopiedIsNotReadInPart() throws Exception {
    TestModel model = TestModel.create();
    File file = new File(_dir, "model.xmi");
    // A real 2.5.1 file of the test model provides the text for the failing stream.
    new MDFXMIWriter251().writeModel(file, model.root, true, true);
    String xmi = Files.readString(file.toPath(), StandardCharsets.UTF_8);
    // The text is cut just before element b's name, so the document ends partway through, and the
    // read never sees a normal end of stream.
    Reader breaksOff = new FilterReader(new StringReader(xmi.substring(0, xmi.indexOf("name=\"b\"")))) {
      @Override
      public int read(char[] buffer, int offset, int length) throws IOException {
        int count = super.read(buffer, offset, length);
        // At the end of the cut text, the end-of-stream result is turned into an IOException, as
        // if the connection had dropped.
        if (count < 0) {
          throw new IOException("connection lost");
        }
        return count;
      }

      @Override
      public boolean ready() {
        return false;
      }
    };
    OutermostPackage target = TestModel.newPackage();

    // The read runs with authority mode disabled, the final flag false, and a new package as the
    // target.
    IStatus status = new MDFXMIFileReader().read(UtilitiesAccess.getFileReaderFactory().createFileReader(breaksOff, null),
        new NullProgressMonitor(), target.getBridge(), AuthorityMode.DISABLED, false);

    // Besides the non-OK status, the UUID map stays empty, so nothing parsed before the failure
    // remains in the package.
    assertFalse(status.isOK());
    assertTrue(target.getUUID2MDFObject().isEmpty());
  }

  /**
   * Wraps the text in an IReader from the same factory used for the in-memory stream case, with
   * null as the second argument.
   */
  private static IReader reader(String text) {
    return UtilitiesAccess.getFileReaderFactory().createFileReader(new StringReader(text), null);
  }
}
