/*
 * Checks the rich text round trip through a zip of the local rich text database. Export can copy
 * just the given rich texts into a temporary database and remove it afterwards, or zip the whole
 * database. With backup on, export deletes the workspace database afterwards. Rich texts held only
 * in the repository are loaded before export. Import unpacks the zip into a folder whose database
 * is read back to compare contents.
 */
package vi.mdf.nodsl.modeling.util.filesupport.importexport.richtext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import aquintos.mdf.filesupport.richtext.StorableRichText;
import aquintos.utilities.Pair;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.AttributeKey;
import ru.novosoft.mdf.impl.MDFRichText;
import vi.mdf.nodsl.modeling.util.filesupport.FileModel;
import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager;
import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager.MDFRichTextManagerAutoCloseable;

class RichTextExportImportHelperTest {

  @TempDir
  File _dir;

  @AfterEach
  void closeDatabases() {
    // Connections stay open across calls, so they are closed after each test, before its temporary
    // directory goes.
    MDFRichTextLocalDataBaseManager.closeAllOpenConnections();
  }

  @Test
  void exportZipsTheLocalDatabaseOfTheGivenRichTextsAndImportUnpacksIt() throws Exception {
    FileModel model = FileModel.create(new File(_dir, "workspace"));
    for (String uuid : List.of("rt-1", "rt-2", "rt-3", "rt-4")) {
      // Each rich text's content.xml holds its own UUID, so an imported content tells which rich
      // text it came from.
      MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(model.pkg.getRichTextWorkspaceDirectory().getAbsolutePath(),
          uuid, "content.xml", new ByteArrayInputStream(uuid.getBytes(StandardCharsets.UTF_8)), false);
    }
    // Only rt-1 of the four is handed to the export.
    Map<String, MDFRichText> richTexts = Map.of("rt-1", FileModel.note(model.folder, "rt-1|F1", false));

    // a quarter of the rich texts: only they are copied into a temporary database and exported
    File zip = export(model, richTexts, true, false);
    // With a temporary database, one of four is exported, so the import holds rt-1 alone.
    assertEquals(Map.of("rt-1", "rt-1"), importedContents(zip, "one"));
    assertFalse(new File(model.pkg.getRichTextWorkspaceDirectory().getParentFile(), "tempExportDatabase").exists());

    // without a temporary database the whole database is exported; a backup deletes it afterwards
    zip = export(model, richTexts, false, true);
    assertEquals(Set.of("rt-1", "rt-2", "rt-3", "rt-4"), importedContents(zip, "all").keySet());
    assertFalse(model.pkg.getRichTextWorkspaceDirectory().exists());
  }

  @Test
  void exportFirstLoadsRichTextsThatAreOnlyInTheRepository() throws Exception {
    FileModel model = FileModel.create(new File(_dir, "workspace"));
    // A rich text built from parsed XML with UUID rt-5 and file ID F5, which is never written to
    // the local database.
    MDFRichText stored = model.pkg.getMDFRichTextCreator().createMDFRichText(DocumentBuilderFactory.newInstance()
        .newDocumentBuilder().parse(new ByteArrayInputStream("<content>five</content>".getBytes(StandardCharsets.UTF_8))),
        Map.of(), "rt-5", "F5", false);
    stored.setOutermostPackage(model.pkg);
    // Storing it puts rt-5 in the repository only, keeping its file ID.
    assertTrue(RichTextExportImportHelper.storeImportedRichTextsInRepositoryKeepFileId(model.pkg,
        List.of(new StorableRichText(stored, AttributeKey.getOrCreate("note"), model.folder.getUUID())), false,
        new HashMap<>()).isOK());

    // The note is loadable, so export can fetch rt-5 from the repository into the zip.
    File zip = export(model, Map.of("rt-5", FileModel.note(model.folder, "rt-5|F5", true)), false, false);

    assertTrue(importedContents(zip, "imported").get("rt-5").contains("<content>five</content>"));
  }

  private File export(FileModel model, Map<String, MDFRichText> richTexts, boolean temporaryDatabase, boolean backup)
      throws Exception {
    Map<String, Set<Pair<AttributeKey, MDFObject>>> owners = new HashMap<>();
    // Every exported rich text is owned by the folder's note attribute.
    richTexts.keySet().forEach(uuid -> owners.put(uuid, Set.of(new Pair<>(AttributeKey.getOrCreate("note"), model.folder))));
    File zip = File.createTempFile("richtexts", ".zip", _dir);
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      RichTextExportResult result = RichTextExportImportHelper.exportRichTextFiles(out, richTexts, owners, model.pkg,
          temporaryDatabase, backup);
      assertNull(result.getException());
    }
    return zip;
  }

  /** Imports the zip's rich text database into a new folder: rich text UUID to its content.xml. */
  private Map<String, String> importedContents(File zip, String folder) throws Exception {
    File target = new File(_dir, folder);
    assertTrue(RichTextExportImportHelper.importRichTexts(zip, target, new NullProgressMonitor()).isOK());
    Map<String, String> contents = new HashMap<>();
    // Try-with-resources closes the connection even when a read fails.
    try (MDFRichTextManagerAutoCloseable db = MDFRichTextLocalDataBaseManager.getConnectionToRichTextDataBase(target)) {
      for (String uuid : MDFRichTextLocalDataBaseManager.getAllRichTexts(db.getConnection())) {
        byte[] content = MDFRichTextLocalDataBaseManager.getRichTextFiles(db.getConnection(), uuid, false).get("content.xml");
        contents.put(uuid, new String(content, StandardCharsets.UTF_8));
      }
    }
    return contents;
  }
}
