/*
 * Drives the background executor that stores queued compressed rich texts into the local rich text
 * database of the directory each entry names, and then reads the stored files back through the
 * database manager. Entries are added while the executor runs. close stops it, and waiting on its
 * task ensures every queued entry is written before the databases are opened for checking.
 * Connections still open are closed after each test.
 */
package vi.mdf.nodsl.modeling.util.filesupport.richtext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager.MDFRichTextManagerAutoCloseable;

class LocalRichTextStorageExecutorTest {

  /**
   * Each test gets a fresh temporary directory, which serves as the first workspace holding a
   * database.
   */
  @TempDir
  File _workspace;

  @BeforeAll
  static void start() {
    RunningBundle.framework();
  }

  @AfterEach
  void closeDatabases() {
    MDFRichTextLocalDataBaseManager.closeAllOpenConnections();
  }

  @Test
  void queuedRichTextsAreStoredPerWorkspaceDirectory() throws Exception {
    File second = new File(_workspace, "second");
    assertTrue(second.mkdir());
    LocalRichTextStorageExecutor executor = new LocalRichTextStorageExecutor();
    assertTrue(executor.isRunning());
    executor.addRichText(new CompressedRichTextContent("rt-1",
        RichTextEntries.pack("content.xml", false, "<old/>"), _workspace));
    // A second entry for rt-1 follows the first; the later content must replace the earlier one
    // rather than sit beside it.
    executor.addRichText(new CompressedRichTextContent("rt-1",
        RichTextEntries.pack("content.xml", false, "<new/>", "preview.html", true, "<p/>"), _workspace));
    executor.addRichText(new CompressedRichTextContent("rt-2",
        RichTextEntries.pack("content.xml", false, "<other/>"), second));
    executor.close();
    assertFalse(executor.isRunning());
    // Waiting up to ten seconds on the task makes the asserts below run only after the queue is
    // drained; a timeout or a failure in the task surfaces here as an exception.
    executor.getTask().get(10, TimeUnit.SECONDS);

    try (MDFRichTextManagerAutoCloseable db = MDFRichTextLocalDataBaseManager.getConnectionToRichTextDataBase(_workspace)) {
      // With the preview flag false only the non-preview file comes back, so one entry although
      // rt-1 has two files; preview.html is returned only when true is passed.
      Map<String, byte[]> files = MDFRichTextLocalDataBaseManager.getRichTextFiles(db.getConnection(), "rt-1", false);
      assertEquals(1, files.size());
      assertEquals("<new/>", new String(files.get("content.xml"), StandardCharsets.UTF_8));
      assertEquals("<p/>", new String(MDFRichTextLocalDataBaseManager.getRichTextFiles(db.getConnection(), "rt-1", true)
          .get("preview.html"), StandardCharsets.UTF_8));
    }
    // rt-2 named the second directory, so it is found only in that directory's database and not in
    // the workspace one.
    assertFalse(MDFRichTextLocalDataBaseManager.isRichTextContainedInDB(_workspace, "rt-2"));
    assertTrue(MDFRichTextLocalDataBaseManager.isRichTextContainedInDB(second, "rt-2"));
    assertTrue(MDFRichTextLocalDataBaseManager.directoryHasRichTextDatabase(second));
  }
}
