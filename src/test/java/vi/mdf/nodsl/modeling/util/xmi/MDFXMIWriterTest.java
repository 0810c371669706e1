package vi.mdf.nodsl.modeling.util.xmi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import aquintos.mdf.xmisynchronize.XMIExporterVersion;
import host.model.OutermostPackage;
import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFRichText;
import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.TestModel.TElement;
import vi.mdf.nodsl.modeling.util.filesupport.FileModel;
import vi.mdf.nodsl.modeling.util.filesupport.importexport.file.FileExportImportHelper;
import vi.mdf.nodsl.modeling.util.filesupport.importexport.file.FilesImportInformation;
import vi.mdf.nodsl.modeling.util.filesupport.importexport.file.ImportFilesEnvironment;
import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager;
import vi.mdf.nodsl.modeling.util.xmi251.MDFXMIFileReader251;
import vi.status.nodsl.base.IResultStatus;

class MDFXMIWriterTest {

  /** Markup, quotes, whitespace and a control character, all of which must survive a file. */
  private static final String ODD_NAME = "a & <b> \"c\" 'd'\tx\ny\u0001\u2028z";

  @TempDir
  File _dir;

  private TestModel _model;

  @BeforeEach
  void createModel() {
    _model = TestModel.create();
    _model.a.setName(ODD_NAME);
  }

  @AfterEach
  void closeDatabases() {
    MDFRichTextLocalDataBaseManager.closeAllOpenConnections();
  }

  @Test
  void eachXmiVersionWritesAFileThatReadsBackIntoAnEmptyModel() throws Exception {
    for (XMIExporterVersion version : XMIExporterVersion.values()) {
      File file = new File(_dir, version + ".xmi");
      assertTrue(new MDFXMIWriter(version).writeModel(file, _model.root, true, true).isOK());

      OutermostPackage target = TestModel.newPackage();
      MDFXMIFileReader reader = new MDFXMIFileReader();
      IResultStatus<MDFObject> read = reader.read(file, new NullProgressMonitor(), target.getBridge());

      assertTrue(read.isOK(), () -> version + ": " + read);
      assertSame(target, read.getResult().mdfGetOutermostPackage());
      assertSame(read.getResult(), reader.getLastReadRoot());
      assertSameModel(_model, target);
    }
  }

  @Test
  void modelZipReadsFromItsCacheOrElseFromItsXmi() throws Exception {
    File withCache = new File(_dir, "cache.zip");
    assertTrue(new MDFXMIWriter().writeModel(withCache, _model.root).isOK());
    File xmlOnly = new File(_dir, "xml.zip");
    assertTrue(new MDFXMIWriter(false, MDFXMIWriterMode.onlyXml).writeModel(xmlOnly, _model.root).isOK());
    try (ZipFile zip = new ZipFile(withCache); ZipFile zip2 = new ZipFile(xmlOnly)) {
      assertTrue(zip.getEntry("model.xmi").getSize() > 0 && zip.getEntry("model.cache") != null);
      assertNull(zip2.getEntry("model.cache"));
    }

    for (File file : List.of(withCache, xmlOnly)) {
      // no model given: the reader creates one of the metamodel the file names
      MDFXMIFileReader251 reader = new MDFXMIFileReader251();
      IResultStatus<MDFObject> read = reader.read(file, new NullProgressMonitor());
      assertTrue(read.isOK(), read::toString);
      assertEquals(file == withCache, reader.modelReadFromCache());
      assertSameModel(_model, read.getResult().mdfGetOutermostPackage());
    }
  }

  @Test
  void oneReaderReadsACachedArchiveAndThenOneWithoutCache() throws Exception {
    File withCache = new File(_dir, "cache.zip");
    assertTrue(new MDFXMIWriter().writeModel(withCache, _model.root).isOK());
    File xmlOnly = new File(_dir, "xml.zip");
    assertTrue(new MDFXMIWriter(false, MDFXMIWriterMode.onlyXml).writeModel(xmlOnly, _model.root).isOK());

    MDFXMIFileReader251 reader = new MDFXMIFileReader251();
    assertTrue(reader.read(withCache, new NullProgressMonitor()).isOK());
    IResultStatus<MDFObject> read = reader.read(xmlOnly, new NullProgressMonitor());
    assertTrue(read.isOK(), read::toString);
    assertFalse(reader.modelReadFromCache());
    assertSameModel(_model, read.getResult().mdfGetOutermostPackage());
  }

  @Test
  void authorityModelGivenByARelativePathIsStoredUnderItsName() throws Exception {
    File authority = new File(_dir, "authority.zip");
    assertTrue(new MDFXMIWriter(false, MDFXMIWriterMode.onlyXml).writeModel(authority, _model.root).isOK());
    File relative = new File(System.getProperty("user.dir")).toPath().relativize(authority.toPath()).toFile();
    File file = new File(_dir, "model.zip");
    assertTrue(new MDFXMIWriter().writeModel(file, _model.root, false, false, relative, -1, new NullProgressMonitor()).isOK());
    try (ZipFile zip = new ZipFile(file)) {
      assertTrue(zip.getEntry("authority.zip") != null);
    }
  }

  @Test
  void propagationWritesTheSelectionWithChildrenAndParentsAndDropsRelationsLeavingIt() throws Exception {
    File file = new File(_dir, "part.zip");
    new MDFXMIWriter().writeModelWithPropagation(file, Set.of(_model.a), Set.of());

    OutermostPackage target = TestModel.newPackage();
    assertTrue(new MDFXMIFileReader().read(file, new NullProgressMonitor(), target.getBridge()).isOK());

    assertEquals(Set.of(_model.root.getUUID(), _model.a.getUUID(), _model.a1.getUUID()),
        target.getUUID2MDFObject().keySet());
    TElement a = (TElement) target.getElementByUUID(_model.a.getUUID());
    assertTrue(a.getTargets().isEmpty());
    assertNull(a.getPartner());
  }

  @Test
  void modelZipCarriesTheManagedFilesAndRichTextsOfItsObjects() throws Exception {
    FileModel source = FileModel.create(new File(_dir, "source"));
    FileExportImportHelper.storeImportedFilesInRepositoryKeepFileId(List.of(source.doc), source.pkg,
        new FilesImportInformation(), false, new NullProgressMonitor());
    FileModel.note(source.folder, "rt-1|F1", false);
    MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(source.pkg.getRichTextWorkspaceDirectory().getAbsolutePath(),
        "rt-1", "content.xml", new ByteArrayInputStream("note".getBytes(StandardCharsets.UTF_8)), false);
    File file = new File(_dir, "model.zip");
    assertTrue(new MDFXMIWriter(false, MDFXMIWriterMode.onlyXml).writeModel(file, source.folder).isOK());

    OutermostPackage read = new OutermostPackage(FileModel.METAMODEL, "read", false);
    read.setWorkspaceDirectory(new File(_dir, "read"));
    assertTrue(new MDFXMIFileReader().read(file, new NullProgressMonitor(), read.getBridge()).isOK());
    MDFFile doc = (MDFFile) read.getElementByUUID(source.doc.getUUID());
    assertEquals(source.doc.mdfGetFileID(), doc.mdfGetFileID());
    assertEquals("rt-1", ((MDFRichText) read.getElementByUUID(source.folder.getUUID()).mdfGetValue("note")).getUUID());
    assertArrayEquals("note".getBytes(StandardCharsets.UTF_8),
        MDFRichTextLocalDataBaseManager.getRichTextFiles(read, "rt-1", false).get("content.xml"));
    FileExportImportHelper.importFiles(ImportFilesEnvironment.create().setInputFile(file).setOutermostPackage(read)
        .setFilesToImport(List.of(doc)), new NullProgressMonitor());
    assertEquals("hello", FileModel.read(doc));
  }

  /** The read model has the objects, identities, values, containment and relations of the written one. */
  static void assertSameModel(TestModel written, MDFOutermostPackage read) {
    assertEquals(5, read.getUUID2MDFObject().size());
    MDFObject root = read.getElementByUUID(written.root.getUUID());
    TElement a = (TElement) read.getElementByUUID(written.a.getUUID());
    TElement a1 = (TElement) read.getElementByUUID(written.a1.getUUID());
    TElement b = (TElement) read.getElementByUUID(written.b.getUUID());
    MDFObject unit = read.getElementByUUID(written.unit.getUUID());
    assertEquals(written.a.getXMIID(), a.getXMIID());
    assertEquals(written.root.mdfGetValue("name"), root.mdfGetValue("name"));
    assertEquals(written.a.getName(), a.getName());
    assertEquals(1, a.getNumber());
    assertEquals(TestModel.Kind.COMPLEX, a.mdfGetValue("kind"));
    assertEquals(written.a.mdfGetValue("description").toString(), a.mdfGetValue("description").toString());
    assertEquals(List.of(a, b), root.mdfGetValue("elements"));
    assertEquals(List.of(unit), root.mdfGetValue("units"));
    assertSame(a, a1.refImmediateComposite());
    assertEquals(List.of(b), a.getTargets());
    assertSame(b, a.getPartner());
    assertEquals(List.of(a), unit.mdfGetValue("core"));
    assertFalse(b.getTargets().contains(a));
  }
}
