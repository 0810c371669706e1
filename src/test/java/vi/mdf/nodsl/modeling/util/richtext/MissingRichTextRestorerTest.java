/*
 * Checks that MissingRichTextRestorer rebuilds, from the plain text the model holds, rich texts
 * that have no entry in the local rich-text database. It also checks that it leaves existing
 * entries as they are. Of the two folder notes, only one gets database content, inserted by hand.
 */
package vi.mdf.nodsl.modeling.util.richtext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.novosoft.mdf.impl.MDFRichText;
import vi.mdf.nodsl.modeling.richtext.RichTextData;
import vi.mdf.nodsl.modeling.util.filesupport.FileModel;
import vi.mdf.nodsl.modeling.util.filesupport.FileModel.TFolder;
import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager;

class MissingRichTextRestorerTest {

  /**
   * JUnit supplies a fresh temporary directory, which holds the workspace and its local database.
   */
  @TempDir
  File _dir;

  @AfterEach
  void closeDatabases() {
    // Closing every open database connection after each test keeps no connection alive past the
    // test and its temporary directory.
    MDFRichTextLocalDataBaseManager.closeAllOpenConnections();
  }

  @Test
  void richTextsMissingLocallyAreRestoredFromTheirPlainText() throws Exception {
    FileModel model = FileModel.create(new File(_dir, "workspace"));
    MDFRichText missing = MDFRichTextUtil.createMDFRichTextFromString("first line\nsecond line");
    model.folder.mdfSetValue("note", missing);
    TFolder other = model.pkg.create(TFolder.class);
    MDFRichText present = MDFRichTextUtil.createMDFRichTextFromString("present");
    other.mdfSetValue("note", present);
    // The stored content is the bare marker "kept" rather than rich-text XML, so any rewrite of
    // this entry by the restorer would show in the last assertion.
    MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(model.pkg.getRichTextWorkspaceDirectory().getAbsolutePath(),
        present.getUUID(), "content.xml", new ByteArrayInputStream("kept".getBytes(StandardCharsets.UTF_8)), false);

    List<RichTextData> restored = MissingRichTextRestorer.restoreLocallyMissingRichTexts(model.pkg);

    // Only the note without a database entry counts, so exactly one rich text is restored.
    assertEquals(1, restored.size());
    Map<String, byte[]> files = MDFRichTextLocalDataBaseManager.getRichTextFiles(model.pkg, missing.getUUID(), false);
    // Each plain-text line becomes its own text:p paragraph, so "first line\nsecond line" yields
    // two.
    assertTrue(new String(files.get("content.xml"), StandardCharsets.UTF_8)
        .contains("<text:p>first line</text:p><text:p>second line</text:p>"));
    assertEquals("kept", new String(MDFRichTextLocalDataBaseManager.getRichTextFiles(model.pkg, present.getUUID(), false)
        .get("content.xml"), StandardCharsets.UTF_8));
  }
}
