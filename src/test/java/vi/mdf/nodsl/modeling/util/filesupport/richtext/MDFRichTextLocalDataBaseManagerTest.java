/*
 * Tests the manager of the per-directory rich text database: upserting packed entries, reading
 * files back, copying and merging between two directories, the handle counting that decides when a
 * connection really closes, and upgrading an older schema when a database is opened. Most tests
 * write with updateOrInsertRichTextBatched, then open a handle with
 * getConnectionToRichTextDataBase in try-with-resources and inspect the tables through SQL or the
 * manager's readers. Every test starts and ends with all connections closed, which also keeps the
 * connection count asserts exact.
 */
package vi.mdf.nodsl.modeling.util.filesupport.richtext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import aquintos.utilities.Pair;
import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager.MDFRichTextManagerAutoCloseable;

class MDFRichTextLocalDataBaseManagerTest {

  /**
   * A fresh temporary directory per test holds the database files, so no rows carry over between
   * tests.
   */
  @TempDir
  File _dir;

  @BeforeAll
  static void start() {
    RunningBundle.framework();
  }

  /** The open connections are counted for the whole JVM: none of another test may be left. */
  @BeforeEach
  @AfterEach
  void closeDatabases() {
    MDFRichTextLocalDataBaseManager.closeAllOpenConnections();
  }

  @Test
  void upsertReplacesAFileByUuidAndNameAndKeepsLargeFilesWhole() throws Exception {
    // One mebibyte plus ten bytes is far larger than the 1000-byte shortfile column of the older
    // schema below, so this checks that a big file comes back byte for byte; the fixed seed 7
    // makes the content repeatable.
    byte[] large = new byte[1024 * 1024 + 10];
    new Random(7).nextBytes(large);
    MDFRichTextLocalDataBaseManager.updateOrInsertRichTextBatched(Map.of("rt", RichTextEntries.pack("a.xml", false, "one")), _dir);
    // The second call writes a.xml again under the same uuid and adds big.bin, flagged as a
    // preview file.
    MDFRichTextLocalDataBaseManager.updateOrInsertRichTextBatched(
        Map.of("rt", RichTextEntries.pack("a.xml", false, "two", "big.bin", true, large)), _dir);

    try (MDFRichTextManagerAutoCloseable db = MDFRichTextLocalDataBaseManager.getConnectionToRichTextDataBase(_dir)) {
      Map<String, Pair<byte[], Boolean>> files = MDFRichTextLocalDataBaseManager.getAllRichTextFiles(db.getConnection(), "rt");
      assertEquals("two", new String(files.get("a.xml").getValue1(), StandardCharsets.UTF_8));
      assertArrayEquals(large, files.get("big.bin").getValue1());
      assertTrue(files.get("big.bin").getValue2());
      // Two rows for uuid rt show that a.xml was updated in place, keyed by uuid and file name,
      // rather than inserted a second time.
      assertEquals(2, rows(db.getConnection(), "SELECT COUNT(*) FROM RICHTEXT_TABLE WHERE uuid=?", "rt"));
    }
  }

  @Test
  void mergeAndCopySkipRichTextsTheTargetHas() throws Exception {
    File source = folder("source");
    File target = folder("target");
    MDFRichTextLocalDataBaseManager.updateOrInsertRichTextBatched(Map.of(
        "rt-a", RichTextEntries.pack("a.xml", false, "source a"),
        "rt-b", RichTextEntries.pack("b.xml", false, "source b"),
        "rt-c", RichTextEntries.pack("c.xml", false, "source c")), source);
    MDFRichTextLocalDataBaseManager.updateOrInsertRichTextBatched(Map.of("rt-a", RichTextEntries.pack("a.xml", false, "target a")), target);

    // Only rt-a and rt-b are requested; rt-a already exists in the target, so its target content
    // must stay, rt-b is added and rt-c is left behind.
    MDFRichTextLocalDataBaseManager.copyRichTexts(source, target, Set.of("rt-a", "rt-b"));
    try (MDFRichTextManagerAutoCloseable db = MDFRichTextLocalDataBaseManager.getConnectionToRichTextDataBase(target)) {
      assertEquals(Set.of("rt-a", "rt-b"), MDFRichTextLocalDataBaseManager.getAllRichTexts(db.getConnection()));
      assertEquals("target a", new String(MDFRichTextLocalDataBaseManager.getRichTextFiles(db.getConnection(), "rt-a", false)
          .get("a.xml"), StandardCharsets.UTF_8));
    }

    // Merging brings in every rich text the target lacks, here only rt-c, again without
    // overwriting rt-a.
    MDFRichTextLocalDataBaseManager.mergeRichTextDatabases(source, target);
    try (MDFRichTextManagerAutoCloseable db = MDFRichTextLocalDataBaseManager.getConnectionToRichTextDataBase(target)) {
      assertEquals(Set.of("rt-a", "rt-b", "rt-c"), MDFRichTextLocalDataBaseManager.getAllRichTexts(db.getConnection()));
      // only the merged-in rich text waits as a deletion candidate for the next cleanup
      assertEquals(1, rows(db.getConnection(), "SELECT COUNT(*) FROM RICHTEXT_TABLE WHERE fileIsCandidateForDeletion=?", true));
      // rt-c has a single file, so one row shows it was not inserted twice.
      assertEquals(1, rows(db.getConnection(), "SELECT COUNT(*) FROM RICHTEXT_TABLE WHERE uuid=?", "rt-c"));
    }
    // Exactly one connection is still counted although two directories were used, and closing the
    // try-with-resources handles did not release it.
    assertEquals(1, MDFRichTextLocalDataBaseManager.getOpenConnectionCount());
  }

  @Test
  void connectionClosesOnlyWhenNoHandleUsesIt() throws Exception {
    MDFRichTextManagerAutoCloseable db = MDFRichTextLocalDataBaseManager.getConnectionToRichTextDataBase(_dir);
    Connection connection = db.getConnection();
    // While a handle is open the connection is in use, so closeConnection refuses and returns
    // false.
    assertFalse(MDFRichTextLocalDataBaseManager.closeConnection(_dir));
    db.close();
    // Once the last handle is closed, closeConnection succeeds, closes the JDBC connection itself
    // and removes it from the count.
    assertTrue(MDFRichTextLocalDataBaseManager.closeConnection(_dir));
    assertTrue(connection.isClosed());
    assertEquals(0, MDFRichTextLocalDataBaseManager.getOpenConnectionCount());
  }

  @Test
  void olderDatabaseIsUpgradedWhenOpened() throws Exception {
    // Opens the same HSQLDB file, richtextDB inside the directory, directly; shutdown=true makes
    // HSQLDB shut the database down when this connection closes, so the manager can open the files
    // afterwards.
    String url = "jdbc:hsqldb:file:" + _dir.getAbsolutePath() + File.separator + "richtextDB;shutdown=true";
    try (Connection old = DriverManager.getConnection(url, "SA", ""); Statement statement = old.createStatement()) {
      // Recreates a database as an older version left it: RICHTEXT_TABLE with a shortfile column
      // limited to 1000 bytes, and a VERSION table that is set to 1.1.3 below.
      statement.execute("CREATE CACHED TABLE RICHTEXT_TABLE (uuid VARCHAR(255), filename VARCHAR(200), file BLOB, "
          + "shortfile VARBINARY(1000) DEFAULT NULL, isHTMLPreviewFile BOOLEAN, fileIsCandidateForDeletion BOOLEAN)");
      statement.execute("CREATE TABLE VERSION (MAJOR INTEGER, MINOR INTEGER, MICRO INTEGER)");
      try (PreparedStatement insert = old.prepareStatement("INSERT INTO VERSION VALUES (?, ?, ?)")) {
        insert.setInt(1, 1);
        insert.setInt(2, 1);
        insert.setInt(3, 3);
        insert.execute();
      }
      try (PreparedStatement insert = old.prepareStatement("INSERT INTO RICHTEXT_TABLE VALUES (?, ?, NULL, ?, FALSE, ?)")) {
        insert.setString(1, "rt");
        insert.setString(2, "a.xml");
        insert.setBytes(3, "old".getBytes(StandardCharsets.UTF_8));
        // The old row is marked as a deletion candidate; after the manager has opened the database
        // no row may still carry that mark.
        insert.setBoolean(4, true);
        insert.execute();
      }
    }

    // 2048 bytes would not fit the old 1000-byte shortfile column, so storing this file and
    // reading it back whole checks the upgraded schema.
    byte[] twoKilobytes = new byte[2048];
    MDFRichTextLocalDataBaseManager.updateOrInsertRichTextBatched(Map.of("rt2", RichTextEntries.pack("b.bin", false, twoKilobytes)), _dir);
    try (MDFRichTextManagerAutoCloseable db = MDFRichTextLocalDataBaseManager.getConnectionToRichTextDataBase(_dir)) {
      assertEquals(0, rows(db.getConnection(), "SELECT COUNT(*) FROM RICHTEXT_TABLE WHERE fileIsCandidateForDeletion=?", true));
      // Opening through the manager must have raised the stored version from 1.1.3 to 1.1.5.
      assertEquals(1, rows(db.getConnection(), "SELECT COUNT(*) FROM VERSION WHERE MAJOR=? AND MINOR=? AND MICRO=?", 1, 1, 5));
      assertArrayEquals(twoKilobytes, MDFRichTextLocalDataBaseManager.getRichTextFiles(db.getConnection(), "rt2", false).get("b.bin"));
    }
  }

  @Test
  void aFailedUpgradeClosesTheDatabase() throws Exception {
    String url = "jdbc:hsqldb:file:" + _dir.getAbsolutePath() + File.separator + "richtextDB;shutdown=true";
    try (Connection old = DriverManager.getConnection(url, "SA", ""); Statement statement = old.createStatement()) {
      // A database holding only an unrelated table cannot be upgraded, so opening it through the
      // manager must fail.
      statement.execute("CREATE CACHED TABLE OTHER (id INTEGER)");
    }

    assertThrows(SQLException.class, () -> MDFRichTextLocalDataBaseManager.getConnectionToRichTextDataBase(_dir));
    // No richtextDB.lck lock file may remain, which shows the database was shut down after the
    // failed upgrade instead of being left locked.
    assertFalse(new File(_dir, "richtextDB.lck").exists());
  }

  /**
   * Creates a subfolder of the temporary directory and fails the test if it cannot be made.
   */
  private File folder(String name) {
    File folder = new File(_dir, name);
    assertTrue(folder.mkdir());
    return folder;
  }

  /**
   * Binds the parameters in order from index 1, runs the COUNT query and returns the first column
   * of its single result row.
   */
  private static int rows(Connection connection, String countQuery, Object... parameters) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(countQuery)) {
      for (int i = 0; i < parameters.length; i++) {
        statement.setObject(i + 1, parameters[i]);
      }
      try (ResultSet result = statement.executeQuery()) {
        result.next();
        return result.getInt(1);
      }
    }
  }
}
