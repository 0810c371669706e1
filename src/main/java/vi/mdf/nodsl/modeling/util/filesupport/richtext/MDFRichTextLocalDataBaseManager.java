/*
 * Stores the files of each rich text, keyed by a rich text UUID and a file name, in an embedded
 * HSQLDB file database per workspace folder, and reads, copies, merges, flags and deletes them.
 * Callers get a handle from getConnectionToRichTextDataBase, which reuses one cached JDBC
 * connection per folder and counts its users. Closing the handle only lowers that count;
 * closeConnection commits, checkpoints and closes the connection, and only once no handle is open.
 * Connections run without auto-commit, so writes stay pending until a commit here or by the
 * caller. Static maps of connections, database sizes and prepared statements are shared by all
 * threads and guarded by three reentrant locks.
 */
package vi.mdf.nodsl.modeling.util.filesupport.richtext;

import aquintos.log.Log;
import aquintos.utilities.Pair;
import aquintos.utilities.io.DataChunkInputStream;
import aquintos.utilities.io.IOUtils;
import aquintos.utilities.io.StreamHelper;

import com.ning.compress.lzf.LZFInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.hsqldb.jdbc.JDBCDriver;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Manages a local HSQLDB database that is used to store and persist the
 * contents of all occurring rich text files in a model.<br>
 * <br>
 * The database will be cached once it is opened. Use the methods
 * {@link #persistentCommitToDB(File)} or {@link #closeConnection(File)} to
 * persist cached data in the database and to free database resources.
 */
public class MDFRichTextLocalDataBaseManager
{
  /**
   * Read by the static initializer below, which assigns it only when the JVM has no value for it
   * yet.
   */
  public static final String HSQLDB_METHOD_CLASS_NAMES = "hsqldb.method_class_names";
  
  private static final String HSQLDB_RECONFIG_LOGGING = "hsqldb.reconfig_logging";
  
  // change of DB size by more than 1 MB will result in defrag on closing DB connection
  public static final int DB_SIZE_CHANGE_FOR_DEFRAG = 1048576;
  
  // kept as a static reference so the configured log level is not lost
  private static final Logger LOGGER;
  
  /**
   * Static initializers run in textual order, so these properties are set before the second static
   * block touches the HSQLDB driver class.
   */
  static
  {
    // By default the JDBC driver tries to reconfigure the logging. We want no
    // logging by default at all.
    if (System.getProperty(HSQLDB_RECONFIG_LOGGING) == null)
    {
      // Only set when absent, so a value passed on the command line still wins.
      System.setProperty(HSQLDB_RECONFIG_LOGGING, "false");
    }
    
    // Only warnings and above pass through the logger named hsqldb.
    LOGGER = Logger.getLogger("hsqldb");
    LOGGER.setLevel(Level.WARNING);
    
    if (System.getProperty(HSQLDB_METHOD_CLASS_NAMES) == null)
    {
      // As above, an existing setting is left untouched.
      System.setProperty(HSQLDB_METHOD_CLASS_NAMES, "");
    }
  }
  
  /**
   * Holds SQL connections
   */
  private static Map<File, MDFRichtTextConnection>   _richTextDBConnectionCache             = new HashMap<>();
  
  /**
   * Holds rich text database size for each connections
   */
  private static Map<File, Long>                     _richTextDBSizeCache                   = new HashMap<>();
  
  /**
   * Holds prepared statements for each connection
   */
  private static Map<Connection, Map<String, PreparedStatement>> _preparedStatementCache   = new HashMap<>();
  
  ///////////////////////////////////////////////
  // SQL Strings - DO NOT CHANGE
  private final static String                        UUID_TABLE_COLUMN                     = "uuid";                                                                                                                                   //$NON-NLS-1$
  
  private final static String                        FILE_NAME_TABLE_COLUMN                = "filename";                                                                                                                               //$NON-NLS-1$
  
  private final static String                        FILE_DATA_TABLE_COLUMN                = "file";                                                                                                                                   //$NON-NLS-1$
  
  private final static String                        SHORT_FILE_DATA_TABLE_COLUMN          = "shortfile";                                                                                                                              //$NON-NLS-1$
  
  /**
   * Boundary between the two storage columns: content up to this many bytes (1048576) goes into
   * the VARBINARY shortfile column, and larger content goes into the file BLOB column. The same
   * number sizes shortfile in the create statement, the upgrade step and the MERGE cast, so
   * changing it changes the stored schema.
   */
  private final static int                           SHORT_FILE_LENGTH_LIMIT               = 1 * 1024 * 1024;                                                                                                                          // 1MB
  
  private final static String                        IS_HTML_PREVIEW_FILE                  = "isHTMLPreviewFile";                                                                                                                      //$NON-NLS-1$
  
  /**
   * Set to true on rows merged in from another database and toggled by
   * markRichTextAsDeletionCandidate; the cleanup methods select UUIDs by this flag.
   */
  private final static String                        DELETION_CANDIDATE_COLUMN             = "fileIsCandidateForDeletion";                                                                                                             //$NON-NLS-1$
  
  public final static String                         TABLE_NAME                            = "RICHTEXT_TABLE";                                                                                                                         //$NON-NLS-1$
  
  /**
   * Counts rows, one per stored file, for a UUID; any count above zero is read as the rich text
   * being present, no matter which of its files exist.
   */
  private static final String                        SELECT_COUNT_STATEMENT                = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + UUID_TABLE_COLUMN + "=?";                                                              //$NON-NLS-1$ // OPSTNLS
  
  /**
   * The column order here is load-bearing. getFileData reads shortfile as index 4 and file as
   * index 3, and getAllRichTextFiles reads filename as index 2 and the preview flag as index 5, so
   * every query built from this string keeps that layout.
   */
  private static final String                        SELECT_ALL_STATEMENT                  = String.format("SELECT %s, %s, %s, %s, %s, %s FROM %s",                                                                                    //$NON-NLS-1$ // OPSTNLS
      UUID_TABLE_COLUMN, FILE_NAME_TABLE_COLUMN, FILE_DATA_TABLE_COLUMN, SHORT_FILE_DATA_TABLE_COLUMN, IS_HTML_PREVIEW_FILE, DELETION_CANDIDATE_COLUMN, TABLE_NAME);
  
  private static final String                        MARK_RICHTEXT_AS_DELETION_CANDIDATE_STATEMENT = "UPDATE " + TABLE_NAME + " SET " + DELETION_CANDIDATE_COLUMN + "=? WHERE " + UUID_TABLE_COLUMN + "=?";             //$NON-NLS-1$ // OPSTNLS_1 //$NON-NLS-2$
  
  /**
   * Lists each UUID that has at least one flagged row; DISTINCT collapses the several files of one
   * rich text into one entry.
   */
  private static final String                        CLEANUP_RICHTEXTS_STATEMENT           = "SELECT DISTINCT " + UUID_TABLE_COLUMN + " FROM " + TABLE_NAME + " WHERE " + DELETION_CANDIDATE_COLUMN + "=true";          //$NON-NLS-1$ // OPSTNLS_1 //$NON-NLS-2$
  
  /**
   * Deletes every flagged row whatever the model contains; used by
   * removeAllDeletionCandidatesFromRichTextDatabase.
   */
  private static final String                        DELETE_ALL_RICHTEXTS_DELETION_CANDIDATE = "DELETE FROM " + TABLE_NAME + " WHERE " + DELETION_CANDIDATE_COLUMN + "=true";                                                //$NON-NLS-1$ // OPSTNLS_1 //$NON-NLS-2$
  
  /**
   * Unfiltered UUID list for cleanupAllRichTextsInDatabase, which ignores the deletion flag.
   */
  private static final String                        CLEANUP_ALL_RICHTEXTS_STATEMENT       = "SELECT DISTINCT " + UUID_TABLE_COLUMN + " FROM " + TABLE_NAME;                                                                          //$NON-NLS-1$ // OPSTNLS_1 //$NON-NLS-2$
  
  private final static String                        DELETE_RICHTEXT_STATEMENT             = "DELETE FROM " + TABLE_NAME + " WHERE " + UUID_TABLE_COLUMN + "=?";                                                                      //$NON-NLS-1$ // OPSTNLS_1 //$NON-NLS-2$
  
  /**
   * Removes only the preview rows of one rich text and leaves its content files.
   */
  private final static String                        DELETE_HTML_PREVIEW_STATEMENT         = "DELETE FROM " + TABLE_NAME + " WHERE " + UUID_TABLE_COLUMN + "=? AND " + IS_HTML_PREVIEW_FILE + "=true";                     //$NON-NLS-1$ // OPSTNLS_1 //$NON-NLS-2$
  
  private final static String                        DELETE_SINGLE_FILE_STATEMENT          = "DELETE FROM " + TABLE_NAME + " WHERE " + UUID_TABLE_COLUMN + "=? AND " + FILE_NAME_TABLE_COLUMN + "=?";                //$NON-NLS-1$ // OPSTNLS_1 //$NON-NLS-2$
  
  /**
   * Addresses one file by its UUID and file name pair, the same pair the MERGE statement uses as
   * the row key.
   */
  private final static String                        GET_SINGLE_FILE_STATEMENT             = SELECT_ALL_STATEMENT + " WHERE " + UUID_TABLE_COLUMN + "=? AND " + FILE_NAME_TABLE_COLUMN + "=?";                      //$NON-NLS-1$ // OPSTNLS_1 //$NON-NLS-2$
  
  private final static String                        GET_RICHTEXT_CONTENT_STATEMENT        = SELECT_ALL_STATEMENT + " WHERE " + UUID_TABLE_COLUMN + "=? AND " + IS_HTML_PREVIEW_FILE + "=?";                          //$NON-NLS-1$ // OPSTNLS //$NON-NLS-2$
  
  private final static String                        GET_ALL_RICHTEXT_CONTENT_STATEMENT    = SELECT_ALL_STATEMENT + " WHERE " + UUID_TABLE_COLUMN + "=?";                                                                             //$NON-NLS-1$ // OPSTNLS //$NON-NLS-2$
  
  private final static String                        INSERT_NEW_RICHTEXT_FILE_STATEMENT    = "INSERT INTO " + TABLE_NAME + " (" + UUID_TABLE_COLUMN + "," + FILE_NAME_TABLE_COLUMN + "," + //$NON-NLS-1$ // OPSTNLS_1 //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
      FILE_DATA_TABLE_COLUMN + "," + SHORT_FILE_DATA_TABLE_COLUMN + "," + IS_HTML_PREVIEW_FILE + "," + DELETION_CANDIDATE_COLUMN + ") values (?,?,?,?,?,?)";                                                              //$NON-NLS-1$ //$NON-NLS-2$
  
  /**
   * Upsert keyed on the (uuid, filename) pair: an existing row gets its data, short data and both
   * flags replaced, otherwise a new row is inserted. The CASTs give each of the six parameters the
   * type of its table column. The parameter order matches INSERT_NEW_RICHTEXT_FILE_STATEMENT,
   * which is why readLZFEntries can fill either statement.
   */
  private final static String                        UPDATE_OR_INSERT_RICHTEXT_FILE_STATEMENT   = "MERGE INTO " + TABLE_NAME + " USING (VALUES(CAST(? AS VARCHAR(255)), CAST(? AS VARCHAR(200)), CAST(? AS BLOB), CAST(? AS VARBINARY(" + SHORT_FILE_LENGTH_LIMIT + ")), CAST(? AS BOOLEAN), CAST(? AS BOOLEAN))) AS vals(" + UUID_TABLE_COLUMN + "," + FILE_NAME_TABLE_COLUMN + "," + FILE_DATA_TABLE_COLUMN + "," + SHORT_FILE_DATA_TABLE_COLUMN + "," + IS_HTML_PREVIEW_FILE + "," + DELETION_CANDIDATE_COLUMN + ") ON (" + TABLE_NAME + "." + UUID_TABLE_COLUMN + "," + TABLE_NAME + "." + FILE_NAME_TABLE_COLUMN + ")=(vals." + UUID_TABLE_COLUMN + ",vals." + FILE_NAME_TABLE_COLUMN + ") WHEN MATCHED THEN UPDATE SET " + TABLE_NAME + "." + FILE_DATA_TABLE_COLUMN + "=vals." + FILE_DATA_TABLE_COLUMN + "," + TABLE_NAME + "." + SHORT_FILE_DATA_TABLE_COLUMN + "=vals." + SHORT_FILE_DATA_TABLE_COLUMN + "," + TABLE_NAME + "." + IS_HTML_PREVIEW_FILE + "=vals." + IS_HTML_PREVIEW_FILE + "," + TABLE_NAME + "." + DELETION_CANDIDATE_COLUMN + "=vals." + DELETION_CANDIDATE_COLUMN + " WHEN NOT MATCHED THEN INSERT VALUES vals." + UUID_TABLE_COLUMN + ", vals." + FILE_NAME_TABLE_COLUMN + ", vals." + FILE_DATA_TABLE_COLUMN + ", vals." + SHORT_FILE_DATA_TABLE_COLUMN + ", vals." + IS_HTML_PREVIEW_FILE + ", vals." + DELETION_CANDIDATE_COLUMN; //$NON-NLS-1$ // OPSTNLS
  
  private final static String                        COUNT_ALL_RICH_TEXTS                  = "SELECT COUNT(DISTINCT " + UUID_TABLE_COLUMN + ") FROM " + TABLE_NAME;                                                                   //$NON-NLS-1$ // OPSTNLS_1 //$NON-NLS-2$
  
  private final static String                        GET_ALL_RICH_TEXTS                    = "SELECT DISTINCT " + UUID_TABLE_COLUMN + " FROM " + TABLE_NAME;                                                                          //$NON-NLS-1$ // OPSTNLS_1 //$NON-NLS-2$
  
  /**
   * Reads the version table that createRichTextDB fills and updateRichTextDB rewrites.
   */
  private final static String                        GET_ACTUAL_VERSION_STATEMENT          = "SELECT MAJOR, MINOR, MICRO FROM VERSION";                                                                                                //$NON-NLS-1$
  
  private static final String                        INVALIDATE_DELETION_CANDIDATES        = "UPDATE " + TABLE_NAME + " SET " + DELETION_CANDIDATE_COLUMN + "=false WHERE " + DELETION_CANDIDATE_COLUMN + "=true";               //$NON-NLS-1$ // OPSTNLS_1 //$NON-NLS-2$
  
  /**
   * Schema version written into new databases and targeted by the upgrade chain. createRichTextDB
   * and updateRichTextDB split it at the dots and parse three integers, so it must stay in
   * MAJOR.MINOR.MICRO form. getActualVersion rebuilds the stored row in the same form for the
   * equality check.
   */
  private final static String                        CURRENT_VERSION                       = "1.1.5";                                                                                                                                  //$NON-NLS-1$
  
  /**
   * Guards the connection cache, the size cache, the prepared statement cache and the usage
   * counters. copyRichTexts holds it for a whole copy, so no connection can be opened or closed in
   * between. Where code holds both this lock and _insertLock, _insertLock is taken first.
   */
  private final static ReentrantLock                           _lock                                   = new ReentrantLock();
  
  /**
   * Serializes writes, including use of the cached insert and delete statements. These statements
   * are shared across threads, so two callers must not set their parameters at once.
   */
  private final static ReentrantLock                           _insertLock                             = new ReentrantLock();
  
  /**
   * Serializes reads through cached select statements. Each SQL string cached via
   * getPreparedStatement is used under only one of _getLock or _insertLock, so a single lock
   * covers each shared statement.
   */
  private final static ReentrantLock                           _getLock                                = new ReentrantLock();
  
  /**
   * Referencing JDBCDriver.driverInstance loads the HSQLDB driver class together with this class
   * and prints its version to standard output once.
   */
  static
  {
    int majorVersion = JDBCDriver.driverInstance.getMajorVersion();
    int minorVersion = JDBCDriver.driverInstance.getMinorVersion();
    System.out.println(new StringBuilder("Using HSQL DB Driver ").append(majorVersion).append(":").append(minorVersion).toString()); 
  }
  
  /**
   * Opens a new JDBC connection to the database named richtextDB inside dbFolder, brings the
   * schema to CURRENT_VERSION and writes a checkpoint. Only getConnectionToRichTextDataBase calls
   * it, and that method caches the result, so the connection is owned by the cache.
   */
  private static Connection getRichTextDataBaseSQLConnection(File dbFolder) throws SQLException
  {
    Properties properties = new Properties();
    properties.setProperty("user", "SA"); // set username //$NON-NLS-1$//$NON-NLS-2$
    properties.setProperty("password", ""); // set password //$NON-NLS-1$//$NON-NLS-2$
    // With shutdown=true HSQLDB shuts the database down when its last connection closes, so the
    // close() in closeConnection also shuts the database down.
    properties.setProperty("shutdown", "true");
    properties.setProperty("hsqldb.full_log_replay", "true");
    properties.setProperty("hsqldb.nio_max_size", "512");
    properties.setProperty("hsqldb.cache_size", "100000");
    properties.setProperty("hsqldb.log_data", "false");
    
    Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + dbFolder.getAbsolutePath() + File.separator //$NON-NLS-1$
        + "richtextDB", properties); //$NON-NLS-1$
    // Auto-commit stays off for the whole life of the connection, so every write in this class is
    // pending until commit(connection) or rollback(connection) runs. Methods that take a
    // Connection argument leave that step to their caller.
    c.setAutoCommit(false);
    try
    {
      // First check database structure to be up to date, if not do an update!
      ensureRichTextDB(c);
      // A checkpoint right after opening writes a created or upgraded schema to the database
      // files.
      try (Statement statement = c.createStatement())
      {
        statement.execute("CHECKPOINT"); //$NON-NLS-1$
      }
    }
    catch (SQLException ex)
    {
      // If schema setup fails, the connection is closed before rethrowing, so a half-prepared
      // database never reaches the cache. A failure to close is attached as suppressed to the
      // original exception.
      try
      {
        c.close();
      }
      catch (SQLException closeEx)
      {
        ex.addSuppressed(closeEx);
      }
      throw ex;
    }
    
    return c;
  }
  
  /**
   * Creates the richtext database if no table exists yet, otherwise updates it
   * to the current version.
   * 
   * @throws SQLException 
   */
  private static void ensureRichTextDB(Connection connection) throws SQLException
  {
    DatabaseMetaData meta = connection.getMetaData();
    ResultSet res = meta.getTables(null, null, null, new String[]
    { "TABLE" });
    // getTables with type TABLE reports the user tables. When none is reported, the database is
    // treated as new and built from scratch; otherwise it is upgraded in place.
    if (!res.next())
    {
      createRichTextDB(connection);
    }
    else
    {
      updateRichTextDB(connection);
    }
  }
  
  /**
   * Builds the schema of a new database: storage settings, the rich text table, a UUID index and a
   * version table holding CURRENT_VERSION. Runs only when ensureRichTextDB found no table.
   */
  private static void createRichTextDB(Connection connection) throws SQLException
  {
    // optimize for nr of files stored into table
    connection.createStatement().execute(
        "SET FILES SCALE 64"); //$NON-NLS-1$
    // optimize for large lob sizes
    connection.createStatement().execute(
        "SET FILES LOB SCALE 16"); //$NON-NLS-1$
    
    // set tables to be of type CACHED to save memory
    connection.createStatement().execute("SET TABLE SYSTEM_LOBS.BLOCKS TYPE CACHED"); //$NON-NLS-1$ 
    connection.createStatement().execute("SET TABLE SYSTEM_LOBS.LOBS TYPE CACHED"); //$NON-NLS-1$ 
    connection.createStatement().execute("SET TABLE SYSTEM_LOBS.LOB_IDS TYPE CACHED"); //$NON-NLS-1$ 
    
    // Each row holds one file of one rich text. The inserts in this class fill exactly one of file
    // (BLOB) and shortfile (VARBINARY), chosen by SHORT_FILE_LENGTH_LIMIT.
    connection.createStatement().execute("CREATE CACHED TABLE " + TABLE_NAME + " (" + UUID_TABLE_COLUMN + " VARCHAR(255), " + FILE_NAME_TABLE_COLUMN + " VARCHAR(200), " + FILE_DATA_TABLE_COLUMN + " BLOB, " + SHORT_FILE_DATA_TABLE_COLUMN + " VARBINARY(" + SHORT_FILE_LENGTH_LIMIT + ") DEFAULT NULL, " + IS_HTML_PREVIEW_FILE + " BOOLEAN, " + DELETION_CANDIDATE_COLUMN + " BOOLEAN)"); //$NON-NLS-1$
    // creates an index on the uuid column of the richtext table
    connection.createStatement().execute("CREATE INDEX UUID_INDEX ON " + TABLE_NAME + "(" + UUID_TABLE_COLUMN + ")"); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    
    // The version table gets one row. getActualVersion reads the first row, and updateRichTextDB
    // rewrites every row.
    connection.createStatement().execute("CREATE TABLE VERSION (MAJOR INTEGER,MINOR INTEGER, MICRO INTEGER)"); //$NON-NLS-1$ 
    
    try (PreparedStatement statement = connection.prepareStatement("INSERT INTO VERSION (MAJOR,MINOR,MICRO) values(?,?,?)"))//$NON-NLS-1$
    {
      // Example: 1.1.5 yields the tokens 1, 1 and 5 for MAJOR, MINOR and MICRO.
      StringTokenizer st = new StringTokenizer(CURRENT_VERSION, "."); //$NON-NLS-1$
      statement.setInt(1, Integer.parseInt(st.nextToken()));
      statement.setInt(2, Integer.parseInt(st.nextToken()));
      statement.setInt(3, Integer.parseInt(st.nextToken()));
      statement.execute();
      // Needed because auto-commit is off on this connection.
      commit(connection);
    }
  }
  
  /**
   * Upgrades an existing database step by step. Once the stored version matches one step, isNewer
   * stays true and every later step runs too, so an old database passes through all later
   * migrations in order. The version row is then rewritten to CURRENT_VERSION.
   */
  private static void updateRichTextDB(Connection connection) throws SQLException
  {
    // Null when the version table has no row. Null matches neither CURRENT_VERSION nor any step
    // below, so then no migration runs and the final UPDATE changes no row.
    String actualVersion = getActualVersion(connection);
    
    if (CURRENT_VERSION.equals(actualVersion))
    {
      // DB is up to date!
      return;
    }
    
    PreparedStatement statement = null;
    boolean isNewer = false;
    try
    {
      // Example: a database stored as 1.1.0 skips this step and caches the LOB tables. It then
      // passes the no-op 1.1.1 and 1.1.2 steps, clears all deletion flags, resizes shortfile, and
      // is finally marked 1.1.5.
      if ("1.0.0".equals(actualVersion)) //$NON-NLS-1$
      {
        // add the short file column and set the table to cached
        connection
            .createStatement()
            .execute(
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + SHORT_FILE_DATA_TABLE_COLUMN + " VARBINARY(" + SHORT_FILE_LENGTH_LIMIT + ") DEFAULT NULL BEFORE " + IS_HTML_PREVIEW_FILE); //$NON-NLS-1$
        connection.createStatement().execute("SET TABLE " + TABLE_NAME + " TYPE CACHED"); //$NON-NLS-1$//$NON-NLS-2$
        isNewer = true;
      }
      
      if (isNewer || "1.1.0".equals(actualVersion)) //$NON-NLS-1$
      {
        connection.createStatement().execute("SET TABLE SYSTEM_LOBS.BLOCKS TYPE CACHED"); //$NON-NLS-1$ 
        connection.createStatement().execute("SET TABLE SYSTEM_LOBS.LOBS TYPE CACHED"); //$NON-NLS-1$ 
        connection.createStatement().execute("SET TABLE SYSTEM_LOBS.LOB_IDS TYPE CACHED"); //$NON-NLS-1$ 
        isNewer = true;
      }
      
      // no database changes for version 1.1.1, we just update the version number
      if (isNewer || "1.1.1".equals(actualVersion)) //$NON-NLS-1$
      {
        isNewer = true;
      }
      
      if (isNewer || "1.1.2".equals(actualVersion)) //$NON-NLS-1$
      {
        // does not break anything, we just update version
        isNewer = true;
      }
      
      // Resets every deletion flag to false, so rows flagged under the stored version are no
      // longer picked up by the cleanup methods.
      if (isNewer || "1.1.3".equals(actualVersion)) //$NON-NLS-1$
      {
        connection
            .createStatement()
            .execute(
                "UPDATE " + TABLE_NAME + " SET " + DELETION_CANDIDATE_COLUMN + "=false WHERE " + DELETION_CANDIDATE_COLUMN + "=true"); //$NON-NLS-1$ // OPSTNLS_1 //$NON-NLS-2$
        isNewer = true;
      }
      
      // Re-declares shortfile with SHORT_FILE_LENGTH_LIMIT, so its declared size equals the one
      // createRichTextDB uses.
      if (isNewer || "1.1.4".equals(actualVersion)) //$NON-NLS-1$
      {
        connection.createStatement().execute(
            "ALTER TABLE " + TABLE_NAME + " ALTER COLUMN " + SHORT_FILE_DATA_TABLE_COLUMN + " VARBINARY(" + SHORT_FILE_LENGTH_LIMIT + ")"); //$NON-NLS-1$
        isNewer = true;
      }
      
      statement = connection.prepareStatement("UPDATE VERSION SET MAJOR=?, MINOR=?, MICRO=?"); //$NON-NLS-1$
      StringTokenizer st = new StringTokenizer(CURRENT_VERSION, "."); //$NON-NLS-1$
      statement.setInt(1, Integer.parseInt(st.nextToken()));
      statement.setInt(2, Integer.parseInt(st.nextToken()));
      statement.setInt(3, Integer.parseInt(st.nextToken()));
      statement.execute();
      commit(connection);
    }
    finally
    {
      // Runs even when a migration step throws. Nothing is rolled back here; the exception reaches
      // getRichTextDataBaseSQLConnection, which closes the connection.
      closeStatementNullChecked(statement);
    }
  }
  
  /**
   * Inserts one file from an in-memory array; the known length lets insertRichText skip buffering.
   * It uses the cached insert statement under _insertLock and does not commit, so the caller's
   * transaction on the given connection decides.
   */
  public static void insertFileInRichTextDB(String richTextUUID, String fileName, byte[] fileData,
      boolean isHTMLPreviewFile, Connection connection) throws SQLException, IOException
  {
    try (InputStream is = new ByteArrayInputStream(fileData))
    {
      insertNewRichTextLocked(richTextUUID, fileName, is, fileData.length, isHTMLPreviewFile, false, connection);
    }
  }
  
  /**
   * 
   * @param richTextUUID
   * @param fileName
   * @param zipInputStream
   * @param isHTMLPreviewFile
   * @param connection
   * @throws SQLException
   * @throws IOException
   */
  public static void insertFileInRichTextDB(String richTextUUID, String fileName, InputStream zipInputStream,
      boolean isHTMLPreviewFile, Connection connection) throws SQLException, IOException
  {
    // A length of -1 tells insertRichText that the size is unknown, so the stream is first read
    // fully into memory to pick the storage column. No commit happens here.
    insertNewRichTextLocked(richTextUUID, fileName, zipInputStream, -1, isHTMLPreviewFile, false,
        connection);
  }
  
  /**
   * Holds _insertLock around both fetching and executing the cached insert statement. That
   * statement is shared by every caller on the same connection, so its six parameters must not
   * interleave between threads.
   */
  private static void insertNewRichTextLocked(String richTextUUID, String fileName, InputStream inputStream,
      int length, boolean isHTMLPreviewFile, boolean isCandidateForDelete, Connection connection)
      throws SQLException, IOException
  {
    try
    {
      _insertLock.lock();
      PreparedStatement prepareStatement = getPreparedStatement(connection, INSERT_NEW_RICHTEXT_FILE_STATEMENT);
      insertRichText(richTextUUID, fileName, inputStream, length, isHTMLPreviewFile, isCandidateForDelete,
          prepareStatement);
    }
    finally
    {
      _insertLock.unlock();
    }
  }
  
  /**
   * Upserts rich texts given as UUID to packed-file bytes, each value in the container format read
   * by readLZFEntries. All files of all entries go into one JDBC batch and one transaction, and
   * entries with a null key or value are skipped. A missing directory returns without work. An SQL
   * or IO failure is logged and rolled back instead of being thrown.
   */
  public static void updateOrInsertRichTextBatched(Map<String, byte[]> richTextUUID2Data, File richTextDbDirectory)
  {
    if ((richTextDbDirectory == null) || !richTextDbDirectory.exists())
    {
      return;
    }
    
    try
    {
      // Keeps other writers out for as long as the batch transaction is open; the handle lookup
      // inside then takes _lock, after this lock.
      _insertLock.lock();
      Connection connection = null;
      try (MDFRichTextManagerAutoCloseable mdfRichtTextManager = getConnectionToRichTextDataBase(richTextDbDirectory))
      {
        connection = mdfRichtTextManager.getConnection();
        // A fresh statement is used instead of the shared cache, so the queued batch belongs to
        // this call alone.
        try (PreparedStatement preparedStatement = connection
            .prepareStatement(UPDATE_OR_INSERT_RICHTEXT_FILE_STATEMENT))
        {
          
          // use batching for inserts into richtext
          for (Map.Entry<String, byte[]> uuid2Data : richTextUUID2Data.entrySet())
          {
            String uuid = uuid2Data.getKey();
            byte[] bytes = uuid2Data.getValue();
            if ((uuid != null) && (bytes != null))
            {
              try (final ByteArrayInputStream dataStream = new ByteArrayInputStream(bytes))
              {
                readLZFEntries(uuid, dataStream, preparedStatement);
              }
            }
          }
          
          // execute all batched inserts
          preparedStatement.executeBatch();
          preparedStatement.clearParameters();
          preparedStatement.clearBatch();
        }
        
        commit(connection);
      }
      catch (SQLException | IOException ex)
      {
        Log.logException(
            "Exception while storing compressed rich text files into local rich text DB -> rollback transaction", ex);
        try
        {
          // connection is still null if obtaining the handle failed, and rollback(Connection)
          // ignores null.
          rollback(connection);
        }
        catch (SQLException rollbackEx)
        {
          Log.logException("Exception during rollback of transaction", rollbackEx);
        }
      }
    }
    finally
    {
      _insertLock.unlock();
    }
  }
  
  /**
   * Same batch flow as updateOrInsertRichTextBatched for a single rich text, but with plain INSERT
   * instead of the MERGE upsert, so each entry adds new rows. The connection comes from the
   * package's workspace directory. Failures are rolled back and rethrown, with any rollback
   * failure attached as suppressed.
   */
  public static void insertCompressedRichTextFiles(String richTextUUID, InputStream streamOfCompressedFiles,
      MDFOutermostPackage outermost) throws SQLException, IOException
  {
    try
    {
      _insertLock.lock();
      Connection connection = null;
      try (MDFRichTextManagerAutoCloseable mdfRichtTextManager = getConnectionToRichTextDataBase(outermost))
      {
        connection = mdfRichtTextManager.getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement(INSERT_NEW_RICHTEXT_FILE_STATEMENT))
        {
          
          readLZFEntries(richTextUUID, streamOfCompressedFiles, preparedStatement);
          
          preparedStatement.executeBatch();
          preparedStatement.clearParameters();
          preparedStatement.clearBatch();
        }
        
        commit(connection);
      }
      catch (SQLException | IOException ex)
      {
        Log.logException(
            "Exception while storing compressed rich text files into local rich text DB -> rollback transaction", ex);
        try
        {
          rollback(connection);
        }
        catch (SQLException rollbackEx)
        {
          Log.logException("Exception during rollback of transaction", rollbackEx);
          ex.addSuppressed(rollbackEx);
        }
        
        throw ex;
      }
    }
    finally
    {
      _insertLock.unlock();
    }
  }
  
  /**
   * Parses the packed format: an int file count, then for each file its UTF name, a boolean
   * preview flag, an int length handed to DataChunkInputStream, and the LZF-compressed content.
   * Each file becomes one batch entry holding the six parameters of the insert or merge statement.
   * Nothing is executed here; the caller runs executeBatch. Example: a count of 2 produces two
   * addBatch calls.
   */
  private static void readLZFEntries(String richTextUUID, InputStream streamOfCompressedFiles,
      PreparedStatement preparedStatement) throws IOException, SQLException
  {
    try (DataInputStream dataInputStream = new DataInputStream(streamOfCompressedFiles))
    {
      // A count of zero adds no batch entry. A count larger than the entries present ends in an
      // IOException, because the DataInputStream reads run past the end.
      int numOfFiles = dataInputStream.readInt();
      for (int i = 0; i < numOfFiles; i++ )
      {
        String fileName = dataInputStream.readUTF();
        boolean isHTMLPreviewFile = dataInputStream.readBoolean();
        int compressedLength = dataInputStream.readInt();
        
        try (DataChunkInputStream dcis = new DataChunkInputStream(dataInputStream, compressedLength,
            new NullProgressMonitor()))
        {
          try (LZFInputStream lzfis = new LZFInputStream(dcis))
          {
            try (BufferedInputStream bis = new BufferedInputStream(lzfis))
            {
              preparedStatement.setString(1, richTextUUID);
              preparedStatement.setString(2, fileName);
              
              // Picks the storage column from the decompressed size. Content up to
              // SHORT_FILE_LENGTH_LIMIT bytes arrives as an array; larger content is bound as a
              // BLOB from the stream, which has been reset to its start.
              Optional<byte[]> shortFileContent = tryReadShortFileContent(bis);
              if (shortFileContent.isPresent())
              {
                // short file!
                preparedStatement.setNull(3, Types.BLOB);
                preparedStatement.setBytes(4, shortFileContent.get());
              }
              else
              {
                // only blob
                preparedStatement.setBlob(3, bis);
                preparedStatement.setNull(4, Types.VARBINARY);
              }
              
              preparedStatement.setBoolean(5, isHTMLPreviewFile);
              // Rows loaded from a packed stream always start unflagged, for INSERT and MERGE
              // alike, so an upsert also clears an existing deletion flag.
              preparedStatement.setBoolean(6, false); // the is delete candidate flag
              
              preparedStatement.addBatch();
            }
          }
        }
      }
    }
  }
  
  /**
   * Tries to read the whole stream into one buffer of SHORT_FILE_LENGTH_LIMIT bytes. If the stream
   * ends first, the bytes read are returned. If the buffer fills before the end of stream, the
   * stream is reset to its mark and empty is returned, so the caller binds the BLOB from the first
   * byte.
   */
  private static Optional<byte[]> tryReadShortFileContent(BufferedInputStream bis) throws IOException
  {
    // mark the stream so it can be reset if the content exceeds the limit
    bis.mark(SHORT_FILE_LENGTH_LIMIT + 1);
    // The mark limit of one more than the buffer size keeps the mark valid after a full buffer has
    // been read, which the reset() below needs.
    byte[] buf = new byte[SHORT_FILE_LENGTH_LIMIT];
    int totalBytesRead = bis.read(buf);
    boolean eof = (totalBytesRead < 0);
    
    // read may return fewer bytes than asked for, so the loop keeps filling until end of stream or
    // a full buffer. Example: reads of 8192 bytes on a 20000-byte file give totals of 8192, 16384
    // and 20000, then -1, so 20000 bytes are returned.
    while (!eof && (totalBytesRead < SHORT_FILE_LENGTH_LIMIT))
    {
      int bytesRead = bis.read(buf, totalBytesRead, SHORT_FILE_LENGTH_LIMIT - totalBytesRead);
      eof = (bytesRead < 0);
      if (!eof)
      {
        totalBytesRead += bytesRead;
      }
    }
    
    if (eof)
    {
      // The very first read hit end of stream, leaving totalBytesRead at -1, so an empty file
      // becomes an empty array instead of a copy with negative length.
      if (totalBytesRead < 0)
      {
        return Optional.of(new byte[0]);
      }
      else
      {
        return Optional.of(Arrays.copyOf(buf, totalBytesRead));
      }
    }
    else
    {
      // content too large, reset and store it as blob
      bis.reset();
      // A file of exactly 1048576 bytes also ends up here: the loop stops on the full buffer
      // before it sees end of stream, so that file is stored as a BLOB.
      return Optional.empty();
    }
  }
  
  /**
   * Collects the packed container from the stream into memory through StreamHelper.readFully with
   * the given size, then upserts it as a one-entry batch. Like updateOrInsertRichTextBatched, it
   * returns quietly for a missing directory and logs database errors instead of throwing them.
   */
  public static void updateOrInsertRichText(InputStream is, long size, String richTextUUID, File richTextDbDirectory)
      throws IOException
  {
    try (ByteArrayOutputStream bos = new ByteArrayOutputStream())
    {
      StreamHelper.readFully(is, bos, size);
      Map<String, byte[]> uuid2Data = new HashMap<>();
      uuid2Data.put(richTextUUID, bos.toByteArray());
      updateOrInsertRichTextBatched(uuid2Data, richTextDbDirectory);
    }
  }
  
  /**
   * Like insertNewRichTextLocked, but with a fresh uncached statement and without _insertLock. The
   * copy and merge paths call it while they already hold _lock or _insertLock. No commit.
   */
  private static void insertNewRichTextNotLocked(String richTextUUID, String fileName, InputStream inputStream,
      int length, boolean isHTMLPreviewFile, boolean isCandidateForDelete, Connection connection)
      throws SQLException, IOException
  {
    try (PreparedStatement insertRichTextStatement = connection.prepareStatement(INSERT_NEW_RICHTEXT_FILE_STATEMENT))
    {
      insertRichText(richTextUUID, fileName, inputStream, length, isHTMLPreviewFile, isCandidateForDelete,
          insertRichTextStatement);
    }
  }
  
  /**
   * Binds and executes one insert row. A negative length means unknown, and the stream is then
   * copied into memory to learn its size. Sizes up to SHORT_FILE_LENGTH_LIMIT go to shortfile with
   * the BLOB null, larger ones the other way round. Example: a 2097152-byte stream with length -1
   * is buffered, exceeds 1048576, and is bound as a BLOB from the buffered copy.
   */
  private static void insertRichText(String richTextUUID, String fileName, InputStream inputStream, int length,
      boolean isHTMLPreviewFile, boolean isCandidateForDelete, PreparedStatement insertRichTextStatement)
      throws SQLException, IOException
  {
    InputStream actualInputStream = inputStream;
    int actualLength = length;
    
    insertRichTextStatement.setString(1, richTextUUID);
    insertRichTextStatement.setString(2, fileName);
    
    byte[] data = null;
    if (length < 0)
    {
      try (ByteArrayOutputStream bytesOut = new ByteArrayOutputStream())
      {
        IOUtils.copy(inputStream, bytesOut);
        data = bytesOut.toByteArray();
      }
      
      actualInputStream = new ByteArrayInputStream(data);
      actualLength = data.length;
    }
    
    if (actualLength <= SHORT_FILE_LENGTH_LIMIT)
    {
      // if length is short --> store content as byte array in short file table
      // column
      if (data == null)
      {
        data = new byte[actualLength];
        // With a known short length the data has not been buffered yet, so it is read into an
        // array of that length.
        actualInputStream.read(data);
      }
      
      insertRichTextStatement.setNull(3, Types.BLOB);
      insertRichTextStatement.setBytes(4, data);
    }
    else
    {
      // Under the JDBC contract the stream is expected to supply actualLength bytes for the BLOB.
      insertRichTextStatement.setBlob(3, actualInputStream, actualLength);
      insertRichTextStatement.setNull(4, Types.VARBINARY);
    }
    
    insertRichTextStatement.setBoolean(5, isHTMLPreviewFile);
    insertRichTextStatement.setBoolean(6, isCandidateForDelete);
    insertRichTextStatement.executeUpdate();
  }
  
  /**
   * Opens or reuses the connection for the folder, inserts one file and commits it as its own
   * transaction; any exception rolls back and is rethrown. A folder that does not exist is a
   * silent no-op, so no database is created for it.
   */
  public static void insertFileInRichTextDB(String richTextDBFolder, String richTextUUID, String fileName,
      InputStream zipInputStream, boolean isHTMLPreviewFile) throws Exception
  {
    if (!new File(richTextDBFolder).exists())
    {
      return;
    }
    
    try (MDFRichTextManagerAutoCloseable mdfRichtTextManager = getConnectionToRichTextDataBase(richTextDBFolder))
    {
      Connection connection = mdfRichtTextManager.getConnection();
      try
      {
        insertNewRichTextLocked(richTextUUID, fileName, zipInputStream, -1, isHTMLPreviewFile, false, connection);
        commit(connection);
      }
      catch (Exception ex)
      {
        rollback(connection);
        throw ex;
      }
    }
  }
  
  /**
   * Returns a map of file name to content for one rich text, limited by htmlPreviewFiles to either
   * the preview files or the content files. An empty map comes back when the package reports its
   * rich text workspace directory as invalid.
   */
  public static Map<String, byte[]> getRichTextFiles(MDFOutermostPackage outermostPackage, String richTextUUID,
      boolean htmlPreviewFiles) throws SQLException
  {
    if (isRichtextWorkspaceDirectoryInvalid(outermostPackage))
    {
      return Collections.emptyMap();
    }
    
    try (MDFRichTextManagerAutoCloseable mdfRichtTextManager = getConnectionToRichTextDataBase(outermostPackage))
    {
      Connection connection = mdfRichtTextManager.getConnection();
      return getRichTextFiles(connection, richTextUUID, htmlPreviewFiles);
    }
  }
  
  /**
   * Runs the cached content query under _getLock. Rows with the same file name overwrite each
   * other in the map, so the last one read wins. On an SQL failure all cached statements of the
   * connection are closed and dropped, so the next call prepares them anew.
   */
  public static Map<String, byte[]> getRichTextFiles(Connection connection, String richTextUUID, boolean htmlPreviewFiles)
      throws SQLException
  {
    try
    {
      _getLock.lock();
      PreparedStatement preparedStatement = getPreparedStatement(connection, GET_RICHTEXT_CONTENT_STATEMENT);
      preparedStatement.setString(1, richTextUUID);
      preparedStatement.setBoolean(2, htmlPreviewFiles);
      try (ResultSet resultSet = preparedStatement.executeQuery())
      {
        Map<String, byte[]> result = new HashMap<>();
        while (resultSet.next())
        {
          String fileName = resultSet.getString(FILE_NAME_TABLE_COLUMN);
          byte[] fileData = getFileData(resultSet);
          result.put(fileName, fileData);
        }
        
        return result;
      }
    }
    catch (SQLException ex)
    {
      // Called while _getLock is held; it then takes _insertLock and _lock, so a writer using a
      // cached statement of this connection finishes before the statements are closed.
      removeAllPreparedStatementsFromCacheLocked(connection);
      throw ex;
    }
    finally
    {
      _getLock.unlock();
    }
  }
  
  /**
   * Returns every file of a rich text, previews and content alike, as file name to a pair of
   * content and preview flag. Column indexes 2 and 5 depend on the column order of
   * SELECT_ALL_STATEMENT.
   */
  public static Map<String, Pair<byte[], Boolean>> getAllRichTextFiles(Connection connection, String richTextUUID)
      throws SQLException
  {
    boolean removeCachedPreparedStatementOnError = false;
    
    ResultSet resultSet = null;
    _getLock.lock();
    try
    {
      PreparedStatement prepareStatement = getPreparedStatement(connection, GET_ALL_RICHTEXT_CONTENT_STATEMENT);
      prepareStatement.setString(1, richTextUUID);
      resultSet = prepareStatement.executeQuery();
      
      Map<String, Pair<byte[], Boolean>> result = new HashMap<>();
      while (resultSet.next())
      {
        String fileName = resultSet.getString(2);
        byte[] fileData = getFileData(resultSet);
        boolean isHTMLPreview = resultSet.getBoolean(5);
        result.put(fileName, new Pair<>(fileData, isHTMLPreview));
      }
      
      return result;
    }
    catch (SQLException ex)
    {
      removeCachedPreparedStatementOnError = true;
      throw ex;
    }
    finally
    {
      try
      {
        // The inner finally releases _getLock even when purging the cache or closing the result
        // set throws.
        if (removeCachedPreparedStatementOnError)
        {
          removeAllPreparedStatementsFromCacheLocked(connection);
        }
        closeResultSetNullChecked(resultSet);
      }
      finally
      {
        _getLock.unlock();
      }
    }
  }
  
  public static Map<String, Pair<byte[], Boolean>> getAllRichTextFiles(MDFOutermostPackage outermostPackage,
      String richTextUUID) throws SQLException
  {
    if (isRichtextWorkspaceDirectoryInvalid(outermostPackage))
    {
      return Collections.emptyMap();
    }
    
    try (MDFRichTextManagerAutoCloseable mdfRichtTextManager = getConnectionToRichTextDataBase(outermostPackage))
    {
      Connection connection = mdfRichtTextManager.getConnection();
      return getAllRichTextFiles(connection, richTextUUID);
    }
  }
  
  /**
   * Removes and closes every cached statement of one connection. Callers must hold _lock, because
   * the cache map is a plain HashMap.
   */
  private static void removeAllPreparedStatementsFromCache(Connection connection) throws SQLException
  {
    final Map<String, PreparedStatement> mapOfPreparedStatements = _preparedStatementCache.remove(connection);
    if (mapOfPreparedStatements != null)
    {
      for (final PreparedStatement preparedStatement : mapOfPreparedStatements.values())
      {
        closeStatementNullChecked(preparedStatement);
      }
    }
  }
  
  /**
   * Locked variant for use outside closeConnection: takes _insertLock first, then _lock, and
   * releases them in reverse order.
   */
  private static void removeAllPreparedStatementsFromCacheLocked(Connection connection) throws SQLException
  {
    _insertLock.lock();
    _lock.lock();
    try
    {
      removeAllPreparedStatementsFromCache(connection);
    }
    finally
    {
      _lock.unlock();
      _insertLock.unlock();
    }
  }
  
  /**
   * Returns the statement cached for this connection and SQL text, preparing and caching it on
   * first use. Only the lookup runs under _lock. Because the returned statement is shared, the
   * caller must hold _getLock or _insertLock while setting parameters and executing.
   */
  private static PreparedStatement getPreparedStatement(Connection connection, String thePreparedStatement)
      throws SQLException
  {
    // synchronize preparedStatement access, is not ThreadSafe
    PreparedStatement preparedStatement = null;
    _lock.lock();
    try
    {
      // The per-connection map is created lazily. The outer map is keyed by the Connection object,
      // so its entries are removed only through removeAllPreparedStatementsFromCache.
      Map<String, PreparedStatement> preparedStatementsMap = _preparedStatementCache.computeIfAbsent(connection,
          c -> new ConcurrentHashMap<>());
      
      preparedStatement = preparedStatementsMap.get(thePreparedStatement);
      if (preparedStatement == null)
      {
        preparedStatement = connection.prepareStatement(thePreparedStatement);
        preparedStatementsMap.put(thePreparedStatement, preparedStatement);
      }
    }
    finally
    {
      _lock.unlock();
    }
    
    return preparedStatement;
  }
  
  /**
   * Checkpoints the cached connection for the folder if there is one and it is open. It never
   * opens a connection and calls no commit itself. Failures are logged, not thrown.
   */
  public static void persistentCommitToDB(File richTextWorkspaceDirectory)
  {
    try
    {
      // synchronize preparedStatement access, is not ThreadSafe
      _lock.lock();
      
      // if database is still connected, call CHECKPOINT to persist all database
      // content
      MDFRichtTextConnection mdfRichtTextConnection = _richTextDBConnectionCache.get(richTextWorkspaceDirectory);
      
      if (mdfRichtTextConnection == null)
      {
        return;
      }
      
      Connection connection = mdfRichtTextConnection.getConnection();
      if (!connection.isClosed())
      {
        try (Statement statement = connection.createStatement())
        {
          statement.execute("CHECKPOINT"); //$NON-NLS-1$
        }
      }
    }
    catch (SQLException ex)
    {
      Log.logException(new StringBuilder(
          "Could not checkpoint all changes to richtext database stored in: ").append( //$NON-NLS-1$
          richTextWorkspaceDirectory.getAbsolutePath()).toString(), ex);
    }
    finally
    {
      _lock.unlock();
    }
  }
  
  /**
   * Closes with the default CHECKPOINT DEFRAG behaviour.
   */
  public static boolean closeConnection(File richTextWorkspaceDirectory)
  {
    return closeConnection(richTextWorkspaceDirectory, true);
  }
  
  /**
   * Returns false only while a handle from getConnectionToRichTextDataBase is still open on this
   * folder. Otherwise an open connection loses its cached statements, is committed, checkpointed
   * and closed, and the cache entry is removed. A folder without a cached connection returns true
   * at once. An SQLException is logged and true is returned, with the cache entry left in place.
   */
  public static boolean closeConnection(File richTextWorkspaceDirectory, boolean callCheckPointDefrag)
  {
    try
    {
      // synchronize preparedStatement access, is not ThreadSafe
      _lock.lock();
      
      // if database is still connected, call CHECKPOINT to persist all database
      // content
      MDFRichtTextConnection mdfRichtTextConnection = _richTextDBConnectionCache.get(richTextWorkspaceDirectory);
      
      if (mdfRichtTextConnection == null)
      {
        // already closed!
        return true;
      }
      
      // The usage count changes only under _lock, which is held here, so no handle can be opened
      // between this check and the close.
      if (mdfRichtTextConnection.isInUse())
      {
        return false;
      }
      
      Connection connection = mdfRichtTextConnection.getConnection();
      if (!connection.isClosed())
      {
        // first remove all prepared statements from cache
        removeAllPreparedStatementsFromCache(connection);
        
        // commit changes and close open connection to richtext database
        connection.commit();
        
        // With no stored size, no defrag has been recorded for this folder in this JVM, so the
        // first close always defrags. Otherwise only growth beyond DB_SIZE_CHANGE_FOR_DEFRAG
        // counts; the difference is signed, so shrinking never triggers it. Example: stored
        // 5000000, now 6200000 gives growth 1200000 > 1048576, so defrag runs. Growth of 1000000
        // gives a plain checkpoint.
        Long oldSize = _richTextDBSizeCache.get(richTextWorkspaceDirectory);

        boolean executeDefrag = true;
        if (oldSize != null)
        {
          // call defrag only if difference of DB size is bigger than limit!
          long newSize = getDbFileSize(richTextWorkspaceDirectory);
          executeDefrag = (newSize - oldSize) > DB_SIZE_CHANGE_FOR_DEFRAG;
        }
        
        try (Statement statement = connection.createStatement())
        {
          // do CHECKPOINT DEFRAG on close to clear unused space from DB
          if (executeDefrag && callCheckPointDefrag)
          {
            // The size after defrag becomes the new baseline. A plain CHECKPOINT keeps the old
            // baseline, so growth adds up over several closes until it passes the limit.
            statement.execute("CHECKPOINT DEFRAG"); //$NON-NLS-1$
            // store current size of DB into DB size cache to reduce defrag
            _richTextDBSizeCache.put(richTextWorkspaceDirectory, getDbFileSize(richTextWorkspaceDirectory));
          }
          else
          {
            statement.execute("CHECKPOINT"); //$NON-NLS-1$
          }
        }
        connection.close();
      }
      
      // remove connection from cache
      _richTextDBConnectionCache.remove(richTextWorkspaceDirectory);
      return true;
    }
    catch (SQLException ex)
    {
      Log.logException(new StringBuilder(
          "Could not close connection to richtext database stored in: ").append( //$NON-NLS-1$
          richTextWorkspaceDirectory.getAbsolutePath()).toString(), ex);
      return true;
    }
    finally
    {
      _lock.unlock();
    }
  }
  
  /**
   * Closes the connection to the DB
   * 
   * @param outermostPackage
   */
  public static void closeConnection(MDFOutermostPackage outermostPackage)
  {
    // A null directory finds no cache entry and so counts as already closed.
    File richTextWorkspaceDirectory = outermostPackage.getRichTextWorkspaceDirectory();
    closeConnection(richTextWorkspaceDirectory);
  }
  
  /**
   * Closes the connection to the DB
   * 
   * @param outermostPackage
   * @param callCheckPointDefrag true if checkpoint defrag should be called on
   *          close of DB
   */
  public static boolean closeConnection(MDFOutermostPackage outermostPackage, boolean callCheckPointDefrag)
  {
    File richTextWorkspaceDirectory = outermostPackage.getRichTextWorkspaceDirectory();
    return closeConnection(richTextWorkspaceDirectory, callCheckPointDefrag);
  }
  
  /**
   * Sets or clears the deletion flag on every file row of one rich text and commits at once.
   */
  public static void markRichTextAsDeletionCandidate(MDFOutermostPackage outermostPackage, String richTextUUID,
      boolean markAsDeletionCandidate) throws SQLException
  {
    if (isRichtextWorkspaceDirectoryInvalid(outermostPackage))
    {
      return;
    }
    
    try (MDFRichTextManagerAutoCloseable mdfRichtTextManager = getConnectionToRichTextDataBase(outermostPackage))
    {
      Connection connection = mdfRichtTextManager.getConnection();
      try (PreparedStatement statement = connection.prepareStatement(MARK_RICHTEXT_AS_DELETION_CANDIDATE_STATEMENT))
      {
        statement.setBoolean(1, markAsDeletionCandidate);
        statement.setString(2, richTextUUID);
        statement.executeUpdate();
      }
      commit(connection);
    }
  }
  
  public static void markRichTextAsDeletionCandidateBatch(MDFOutermostPackage outermostPackage,
      Map<String, Boolean> allMarkedRichTextAsDeletionCandidateMap) throws SQLException
  {
    if (isRichtextWorkspaceDirectoryInvalid(outermostPackage))
    {
      return;
    }
    
    try (MDFRichTextManagerAutoCloseable mdfRichtTextManager = getConnectionToRichTextDataBase(outermostPackage))
    {
      Connection connection = mdfRichtTextManager.getConnection();
      try (PreparedStatement preparedStatement = connection.prepareStatement(MARK_RICHTEXT_AS_DELETION_CANDIDATE_STATEMENT))
      {
        // Flushes every 1000 queued updates, so the batch size stays bounded. Example: 2500
        // entries run the batch at 1000 and at 2000, and the remaining 500 run after the loop
        // because hasPendingStatements is still true. An empty map executes nothing and only
        // commits.
        int i = 0;
        boolean hasPendingStatements = false;
        for (final Map.Entry<String, Boolean> mapEntry : allMarkedRichTextAsDeletionCandidateMap.entrySet())
        {
          preparedStatement.setBoolean(1, mapEntry.getValue());
          preparedStatement.setString(2, mapEntry.getKey());
          
          preparedStatement.addBatch();
          hasPendingStatements = true;
          if (++i == 1000)
          {
            // execute and reset i
            preparedStatement.executeBatch();
            i = 0;
            hasPendingStatements = false;
          }
        }
        
        if (hasPendingStatements)
        {
          preparedStatement.executeBatch();
        }
        
        preparedStatement.clearParameters();
        preparedStatement.clearBatch();
      }
      
      commit(connection);
    }
  }
  
  /**
   * Resolves pending deletion candidates against the model. A flagged UUID that the model still
   * contains gets its flag cleared, with its own commit; every other flagged UUID has all its rows
   * deleted. The nested calls reuse the same cached connection through further handles, raising
   * its usage count meanwhile.
   */
  public static void cleanupRichTextDatabase(MDFOutermostPackage outermostPackage, Set<String> richTextUUIDsInModel,
      IProgressMonitor monitor) throws SQLException
  {
    if (isRichtextWorkspaceDirectoryInvalid(outermostPackage))
    {
      return;
    }
    
    try (MDFRichTextManagerAutoCloseable mdfRichtTextManager = getConnectionToRichTextDataBase(outermostPackage))
    {
      Connection connection = mdfRichtTextManager.getConnection();
      
      // monitor is used without a null check, so callers must pass one.
      monitor.worked(100);
      
      try (PreparedStatement statement = connection.prepareStatement(CLEANUP_RICHTEXTS_STATEMENT))
      {
        try (ResultSet resultSet = statement.executeQuery())
        {
          while (resultSet.next())
          {
            String uuid = resultSet.getString(UUID_TABLE_COLUMN);
            if (richTextUUIDsInModel.contains(uuid))
            {
              markRichTextAsDeletionCandidate(outermostPackage, uuid, false);
            }
            else
            {
              removeRichText(outermostPackage, uuid);
            }
          }
        }
      }
    }
  }
  
  /**
   * Same scan as cleanupRichTextDatabase, but it only clears the flags of UUIDs present in the
   * model. The others stay flagged and are left for
   * removeAllDeletionCandidatesFromRichTextDatabase.
   */
  public static void removeDeletionCandidateFlag(MDFOutermostPackage outermostPackage,
      Set<String> richTextUUIDsInModel, IProgressMonitor monitor) throws SQLException
  {
    if (isRichtextWorkspaceDirectoryInvalid(outermostPackage))
    {
      return;
    }
    
    try (MDFRichTextManagerAutoCloseable mdfRichtTextManager = getConnectionToRichTextDataBase(outermostPackage))
    {
      Connection connection = mdfRichtTextManager.getConnection();
      
      monitor.worked(100);
      
      try (PreparedStatement statement = connection.prepareStatement(CLEANUP_RICHTEXTS_STATEMENT))
      {
        try (ResultSet resultSet = statement.executeQuery())
        {
          while (resultSet.next())
          {
            String uuid = resultSet.getString(UUID_TABLE_COLUMN);
            if (richTextUUIDsInModel.contains(uuid))
            {
              markRichTextAsDeletionCandidate(outermostPackage, uuid, false);
            }
          }
        }
      }
    }
  }
  
  /**
   * Deletes every row still flagged as a deletion candidate in one statement and commits. Run
   * after removeDeletionCandidateFlag, it removes the flagged rich texts that the model no longer
   * contains.
   */
  public static void removeAllDeletionCandidatesFromRichTextDatabase(MDFOutermostPackage outermostPackage,
      IProgressMonitor monitor) throws SQLException
  {
    if (isRichtextWorkspaceDirectoryInvalid(outermostPackage))
    {
      return;
    }
    
    try (MDFRichTextManagerAutoCloseable mdfRichtTextManager = getConnectionToRichTextDataBase(outermostPackage))
    {
      Connection connection = mdfRichtTextManager.getConnection();
      
      monitor.worked(100);
      
      try (PreparedStatement statement = connection.prepareStatement(DELETE_ALL_RICHTEXTS_DELETION_CANDIDATE))
      {
        statement.execute();
      }
      
      commit(connection);
    }
  }
  
  /**
   * Deletes all rows of every stored UUID missing from richTextUUIDsInModel, whatever its flag.
   * Unlike the other package-based methods it does not consult the validity flag; the condition
   * skips work only when a directory is set but does not exist.
   */
  public static void cleanupAllRichTextsInDatabase(MDFOutermostPackage outermostPackage,
      Set<String> richTextUUIDsInModel) throws SQLException
  {
    File richtextWorkspaceDir = outermostPackage.getRichTextWorkspaceDirectory();
    if (!((richtextWorkspaceDir != null) && !richtextWorkspaceDir.exists()))
    {
      try (MDFRichTextManagerAutoCloseable mdfRichtTextManager = getConnectionToRichTextDataBase(outermostPackage))
      {
        Connection connection = mdfRichtTextManager.getConnection();
        
        try (PreparedStatement statement = connection.prepareStatement(CLEANUP_ALL_RICHTEXTS_STATEMENT))
        {
          try (ResultSet resultSet = statement.executeQuery())
          {
            while (resultSet.next())
            {
              String uuid = resultSet.getString(UUID_TABLE_COLUMN);
              if (!richTextUUIDsInModel.contains(uuid))
              {
                removeRichText(outermostPackage, uuid);
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Deletes all file rows of one rich text through the cached delete statement under _insertLock.
   * It commits nothing itself and checks no directory validity.
   */
  public static void removeRichText(MDFOutermostPackage outermostPackage, String richTextUUID) throws SQLException
  {
    try (MDFRichTextManagerAutoCloseable mdfRichtTextManager = getConnectionToRichTextDataBase(outermostPackage))
    {
      Connection connection = mdfRichtTextManager.getConnection();
      
      try
      {
        _insertLock.lock();
        PreparedStatement statement = getPreparedStatement(connection, DELETE_RICHTEXT_STATEMENT);
        statement.setString(1, richTextUUID);
        statement.execute();
      }
      finally
      {
        _insertLock.unlock();
      }
    }
  }
  
  /**
   * Returns the content of one file, or null when the directory is invalid or no row matches. If
   * several rows match, the first row returned by the query is used.
   */
  public static byte[] getSingleFile(MDFOutermostPackage outermostPackage, String richTextUUID, String fileName)
      throws SQLException
  {
    if (isRichtextWorkspaceDirectoryInvalid(outermostPackage))
    {
      return null;
    }
    
    try (MDFRichTextManagerAutoCloseable mdfRichtTextManager = getConnectionToRichTextDataBase(outermostPackage))
    {
      Connection connection = mdfRichtTextManager.getConnection();
      
      _getLock.lock();
      try
      {
        PreparedStatement statement = getPreparedStatement(connection, GET_SINGLE_FILE_STATEMENT);
        statement.setString(1, richTextUUID);
        statement.setString(2, fileName);
        try (ResultSet resultSet = statement.executeQuery())
        {
          if (resultSet.next())
          {
            return getFileData(resultSet);
          }
        }
        return null;
      }
      finally
      {
        _getLock.unlock();
      }
    }
  }
  
  /**
   * Deletes the rows of one file of a rich text, matched by UUID and file name, under _insertLock
   * and without a commit.
   */
  public static void removeSingleFileFromDB(MDFOutermostPackage outermostPackage, String richTextUUID, String fileName)
      throws SQLException
  {
    if (isRichtextWorkspaceDirectoryInvalid(outermostPackage))
    {
      return;
    }
    
    try (MDFRichTextManagerAutoCloseable mdfRichtTextManager = getConnectionToRichTextDataBase(outermostPackage))
    {
      Connection connection = mdfRichtTextManager.getConnection();
      
      try
      {
        _insertLock.lock();
        PreparedStatement statement = getPreparedStatement(connection, DELETE_SINGLE_FILE_STATEMENT);
        statement.setString(1, richTextUUID);
        statement.setString(2, fileName);
        statement.execute();
      }
      finally
      {
        _insertLock.unlock();
      }
    }
  }
  
  /**
   * The cast requires every package passed to these methods to also implement
   * IInternalMDFOutermostPackage; any other package gives a ClassCastException.
   */
  private static boolean isRichtextWorkspaceDirectoryInvalid(MDFOutermostPackage outermostPackage)
  {
    return !((IInternalMDFOutermostPackage) outermostPackage).isRichTextWorkspaceDirectoryValid();
  }
  
  /**
   * Copies the listed rich texts from the database in sourceDBPath into the package's database,
   * skipping every UUID the target already has. A null or empty UUID set, or a missing source
   * folder, makes it a no-op.
   */
  public static void copyRichTexts(File sourceDBPath, MDFOutermostPackage targetOutermostPackage,
      Set<String> uuidsOfRichTextToCopy) throws Exception
  {
    // prevent copy during close and vice versa, also synchronize caches!
    try
    {
      // Held for the whole copy, so closeConnection and new connections wait until it ends; the
      // nested handle lookups reenter the same lock.
      _lock.lock();
      
      if ((uuidsOfRichTextToCopy == null) || uuidsOfRichTextToCopy.isEmpty() || !sourceDBPath.exists())
      {
        return;
      }
      
      try (MDFRichTextManagerAutoCloseable mdfRichtTextManager = MDFRichTextLocalDataBaseManager
          .getConnectionToRichTextDataBase(sourceDBPath))
      {
        
        try (MDFRichTextManagerAutoCloseable mdfRichtTextManager2 = getConnectionToRichTextDataBase(
            targetOutermostPackage))
        {
          Connection sourceConnection = mdfRichtTextManager.getConnection();
          Connection targetConnection = mdfRichtTextManager2.getConnection();
          
          // both statements are closed by the copy method
          PreparedStatement sourceStatement = sourceConnection
              .prepareStatement(MDFRichTextLocalDataBaseManager.GET_ALL_RICHTEXT_CONTENT_STATEMENT);
          // Prepared directly instead of through the cache, because copyRichTexts closes both
          // statements when it is done.
          PreparedStatement targetStatement = targetConnection
              .prepareStatement(MDFRichTextLocalDataBaseManager.SELECT_COUNT_STATEMENT);
          MDFRichTextLocalDataBaseManager.copyRichTexts(uuidsOfRichTextToCopy, sourceStatement, targetConnection,
              targetStatement);
        }
      }
    }
    finally
    {
      _lock.unlock();
    }
  }
  
  /**
   * Same as the package variant, but with an explicit target folder, which is opened through the
   * same path as every other database folder.
   */
  public static void copyRichTexts(File sourceDBPath, File targetDbPath, Set<String> uuidsOfRichTextToCopy)
      throws Exception
  {
    // prevent copy during close and vice versa, also synchronize caches!
    try
    {
      _lock.lock();
      
      if ((uuidsOfRichTextToCopy == null) || uuidsOfRichTextToCopy.isEmpty() || !sourceDBPath.exists())
      {
        return;
      }
      
      try (MDFRichTextManagerAutoCloseable mdfRichTextSourceConn = getConnectionToRichTextDataBase(sourceDBPath))
      {
        
        try (MDFRichTextManagerAutoCloseable mdfRichTextTargetConn = getConnectionToRichTextDataBase(targetDbPath))
        {
          Connection sourceConnection = mdfRichTextSourceConn.getConnection();
          Connection targetConnection = mdfRichTextTargetConn.getConnection();
          
          // both statements are closed by the copy method
          PreparedStatement sourceStatement = sourceConnection
              .prepareStatement(MDFRichTextLocalDataBaseManager.GET_ALL_RICHTEXT_CONTENT_STATEMENT);
          PreparedStatement targetStatement = targetConnection
              .prepareStatement(MDFRichTextLocalDataBaseManager.SELECT_COUNT_STATEMENT);
          MDFRichTextLocalDataBaseManager.copyRichTexts(uuidsOfRichTextToCopy, sourceStatement, targetConnection,
              targetStatement);
        }
      }
    }
    finally
    {
      _lock.unlock();
    }
  }
  
  /**
   * Copies row by row inside one target transaction. If the target has any row for a UUID, the
   * whole rich text is skipped, even when the source has files the target lacks. Example: UUID A
   * with three source files and none in the target gives three inserts; UUID B, already present,
   * gives none. All copied rows get deletion flag false, and the commit follows the last UUID.
   */
  private static void copyRichTexts(Set<String> uuidsOfRichTextToCopy, PreparedStatement sourceStatement,
      Connection targetConnection, PreparedStatement targetStatement) throws Exception
  {
    ResultSet sourceResultSet = null;
    Set<String> checkedUUIDs = new HashSet<>();
    Set<String> existingUUIDs = new HashSet<>();
    try
    {
      for (String richTextUUID : uuidsOfRichTextToCopy)
      {
        sourceStatement.setString(1, richTextUUID);
        sourceResultSet = sourceStatement.executeQuery();
        while (sourceResultSet.next())
        {
          String richTextUUIDToCheck = sourceResultSet.getString(UUID_TABLE_COLUMN);
          // checkedUUIDs makes the target count query run once per UUID, on its first source row,
          // not once per file.
          if (checkedUUIDs.add(richTextUUIDToCheck))
          {
            targetStatement.setString(1, richTextUUIDToCheck);
            
            try (ResultSet resultSet = targetStatement.executeQuery())
            {
              if (resultSet.next())
              {
                int count = resultSet.getInt(1);
                if (count > 0)
                {
                  existingUUIDs.add(richTextUUIDToCheck);
                }
              }
            }
          }
          
          if (existingUUIDs.contains(richTextUUIDToCheck))
          {
            // already contained, don't copy again!
            continue;
          }
          
          String name = sourceResultSet.getString(FILE_NAME_TABLE_COLUMN);
          byte[] data = getFileData(sourceResultSet);
          boolean bisHTMLPreview = sourceResultSet.getBoolean(IS_HTML_PREVIEW_FILE);
          try (ByteArrayInputStream inputStream = new ByteArrayInputStream(data))
          {
            // The loop's richTextUUID serves as the target key; it equals the row's UUID because
            // the source query filters by it.
            insertNewRichTextNotLocked(richTextUUID, name, inputStream, data.length, bisHTMLPreview, false,
                targetConnection);
          }
        }
      }
      // A RuntimeException rolls the target back before rethrowing. The finally closes the last
      // source result set and both statements.
      commit(targetConnection);
    }
    catch (RuntimeException ex)
    {
      rollback(targetConnection);
      throw ex;
    }
    finally
    {
      closeResultSetNullChecked(sourceResultSet);
      sourceStatement.close();
      targetStatement.close();
    }
  }
  
  /**
   * Passes closeSourceConnection as true, so the source database is closed afterwards without
   * defrag.
   */
  public static void mergeRichTextDatabases(File sourceDBPath, File targetDBPath) throws SQLException, IOException
  {
    mergeRichTextDatabases(sourceDBPath, targetDBPath, true);
  }
  
  /**
   * Adds the rich texts whose UUIDs the target lacks, under _insertLock and in one target
   * transaction; a missing source folder is a no-op. With no callback, exceptions from merge
   * propagate.
   */
  public static void mergeRichTextDatabases(File sourceDBPath, File targetDBPath, boolean closeSourceConnection)
      throws SQLException, IOException
  {
    if (!sourceDBPath.exists())
    {
      return;
    }
    
    try
    {
      _insertLock.lock();
      
      try (MDFRichTextManagerAutoCloseable mdfRichTextSourceConn = getConnectionToRichTextDataBase(sourceDBPath))
      {
        
        try (MDFRichTextManagerAutoCloseable mdfRichTextTargetConn = getConnectionToRichTextDataBase(targetDBPath))
        {
          Connection sourceConnection = mdfRichTextSourceConn.getConnection();
          Connection targetConnection = mdfRichTextTargetConn.getConnection();
          merge(sourceConnection, targetConnection, null);
        }
      }
      finally
      {
        // This finally runs after try-with-resources has closed both handles, so the source usage
        // count is back to zero and closeConnection can actually close it. Passing false skips
        // CHECKPOINT DEFRAG.
        if (closeSourceConnection)
        {
          closeConnection(sourceDBPath, false);
        }
      }
    }
    finally
    {
      _insertLock.unlock();
    }
  }
  
  public static void mergeRichTextDatabases(File sourceDBPath, MDFOutermostPackage targetOutermostPackage)
      throws SQLException, IOException
  {
    mergeRichTextDatabases(sourceDBPath, targetOutermostPackage, null);
  }
  
  /**
   * Like the folder variant, but the target is the package's database, a callback may absorb
   * per-file failures, and the source connection is always closed afterwards without defrag.
   */
  public static void mergeRichTextDatabases(File sourceDBPath, MDFOutermostPackage targetOutermostPackage,
      IRichTextMergeCallback callback) throws SQLException, IOException
  {
    if (!sourceDBPath.exists())
    {
      return;
    }
    
    try
    {
      _insertLock.lock();
      
      try (MDFRichTextManagerAutoCloseable mdfRichTextSourceConn = getConnectionToRichTextDataBase(sourceDBPath))
      {
        
        try (MDFRichTextManagerAutoCloseable mdfRichTextTargetConn = getConnectionToRichTextDataBase(
            targetOutermostPackage))
        {
          Connection sourceConnection = mdfRichTextSourceConn.getConnection();
          Connection targetConnection = mdfRichTextTargetConn.getConnection();
          merge(sourceConnection, targetConnection, callback);
        }
      }
      finally
      {
        closeConnection(sourceDBPath, false);
      }
    }
    finally
    {
      _insertLock.unlock();
    }
  }
  
  /**
   * Reads the whole source into memory, keeps the UUIDs the target has no row for, and inserts
   * their files with deletion flag true, so a later cleanupRichTextDatabase keeps only those the
   * model references. If an insert fails and the callback handles it, the loop continues but the
   * whole merge is rolled back at the end. Without a callback the exception propagates and also
   * rolls back. Only a run without failure is committed.
   */
  private static void merge(Connection sourceConnection, Connection targetConnection, IRichTextMergeCallback callback)
      throws SQLException, IOException
  {
    boolean needRollback = false;
    
    // All file contents of the source are held in memory at once, as UUID to file name to a pair
    // of content and preview flag.
    Map<String, Map<String, Pair<byte[], Boolean>>> sourceContents = readAllRichTextsForMerge(sourceConnection);
    Set<String> toMerge = filterOutRichTextToMerge(targetConnection, sourceContents.keySet());
    
    try
    {
      for (String richTextUUID : toMerge)
      {
        for (Map.Entry<String, Pair<byte[], Boolean>> content : sourceContents.get(richTextUUID).entrySet())
        {
          boolean res = mergeRichText(richTextUUID, content, targetConnection, callback);
          if (res == false)
          {
            needRollback = true;
          }
        }
      }
    }
    catch (SQLException | IOException | RuntimeException ex)
    {
      needRollback = true;
      
      throw ex;
    }
    finally
    {
      // Commit or rollback happens in finally, so it also runs when an exception leaves the loop.
      if (needRollback)
      {
        rollback(targetConnection);
      }
      else
      {
        commit(targetConnection);
      }
    }
  }
  
  private static Map<String, Map<String, Pair<byte[], Boolean>>> readAllRichTextsForMerge(Connection connection)
      throws SQLException
  {
    Map<String, Map<String, Pair<byte[], Boolean>>> contents = new HashMap<>();
    
    try (PreparedStatement stmt = connection.prepareStatement(SELECT_ALL_STATEMENT))
    {
      try (ResultSet resultSet = stmt.executeQuery())
      {
        while (resultSet.next())
        {
          String richTextUUID = resultSet.getString(UUID_TABLE_COLUMN);
          // Groups rows by UUID; a repeated file name within one UUID overwrites the earlier
          // entry.
          Map<String, Pair<byte[], Boolean>> content = contents.computeIfAbsent(richTextUUID,
              k -> new HashMap<>());
          String name = resultSet.getString(FILE_NAME_TABLE_COLUMN);
          byte[] data = getFileData(resultSet);
          boolean isHTMLPreview = resultSet.getBoolean(IS_HTML_PREVIEW_FILE);
          content.put(name, new Pair<>(data, Boolean.valueOf(isHTMLPreview)));
        }
      }
    }
    
    return contents;
  }
  
  /**
   * Returns the UUIDs that have no row in the target; a missing count row counts as zero.
   */
  private static Set<String> filterOutRichTextToMerge(Connection connection, Set<String> uuids) throws SQLException
  {
    Set<String> toMerge = new HashSet<>();
    
    try (PreparedStatement stmt = connection.prepareStatement(SELECT_COUNT_STATEMENT))
    {
      for (String uuid : uuids)
      {
        stmt.setString(1, uuid);
        try (ResultSet resultSet = stmt.executeQuery())
        {
          int count = 0;
          if (resultSet.next())
          {
            count = resultSet.getInt(1);
          }
          
          if (count == 0)
          {
            toMerge.add(uuid);
          }
        }
      }
    }
    
    return toMerge;
  }
  
  /**
   * Inserts one file into the target with deletion flag true and returns true on success. On
   * failure it rethrows when there is no callback; otherwise it reports the UUID to the callback
   * and returns false, which makes merge roll back.
   */
  private static boolean mergeRichText(String richTextUUID, Map.Entry<String, Pair<byte[], Boolean>> content,
      Connection targetConnection, IRichTextMergeCallback callback) throws SQLException, IOException
  {
    String name = content.getKey();
    byte[] data = content.getValue().getValue1();
    boolean isHTMLPreview = content.getValue().getValue2().booleanValue();
    try (ByteArrayInputStream inputStream = new ByteArrayInputStream(data))
    {
      try
      {
        insertNewRichTextNotLocked(richTextUUID, name, inputStream, data.length, isHTMLPreview, true, targetConnection);
        return true;
      }
      catch (SQLException | IOException | RuntimeException ex)
      {
        if (callback == null)
        {
          throw ex;
        }
        else
        {
          callback.handle(richTextUUID);
          return false;
        }
      }
    }
  }
  
  private static void closeResultSetNullChecked(ResultSet resultSet) throws SQLException
  {
    if (resultSet != null)
    {
      resultSet.close();
    }
  }
  
  private static void closeStatementNullChecked(Statement statement) throws SQLException
  {
    if (statement != null)
    {
      statement.close();
    }
  }
  
  /**
   * Takes a snapshot of the cached folders under _lock and closes each one outside it, with
   * defrag. Folders with an open handle make closeConnection return false and stay cached.
   */
  public static void closeAllOpenConnections()
  {
    Collection<File> values = null;
    _lock.lock();
    try
    {
      values = new HashSet<>(_richTextDBConnectionCache.keySet());
    }
    finally
    {
      _lock.unlock();
    }
    
    values.forEach(file -> closeConnection(file));
  }
  
  /**
   * Looks for the script file that HSQLDB keeps for the richtextDB database named in the
   * connection URL; no connection is opened.
   */
  public static boolean directoryHasRichTextDatabase(File directory)
  {
    File file = new File(directory, "richtextDB.script"); //$NON-NLS-1$
    return file.exists();
  }
  
  /**
   * Deletes the preview rows of one rich text and keeps its content rows. No commit happens here,
   * so the deletion stays pending on the shared connection.
   */
  public static void deleteHTMLPreviewFiles(MDFOutermostPackage outermostPackage, String richTextUUID) throws SQLException
  {
    if (isRichtextWorkspaceDirectoryInvalid(outermostPackage))
    {
      return;
    }
    
    try (MDFRichTextManagerAutoCloseable mdfRichtTextManager = getConnectionToRichTextDataBase(outermostPackage))
    {
      Connection connection = mdfRichtTextManager.getConnection();
      try (PreparedStatement statement = connection.prepareStatement(DELETE_HTML_PREVIEW_STATEMENT))
      {
        statement.setString(1, richTextUUID);
        statement.execute();
      }
    }
  }
  
  /**
   * Rebuilds the stored version as MAJOR.MINOR.MICRO from the first version row; for example 1, 1
   * and 4 become 1.1.4. Returns null when the table is empty. A NULL column is appended as the
   * text null.
   */
  private static String getActualVersion(Connection connection) throws SQLException
  {
    try (PreparedStatement statement = connection.prepareStatement(GET_ACTUAL_VERSION_STATEMENT))
    {
      try (ResultSet resultSet = statement.executeQuery())
      {
        String version = null;
        if (resultSet.next())
        {
          version = new StringBuilder(String.valueOf(resultSet.getString("MAJOR"))).append(".").append(resultSet.getString("MINOR")) //$NON-NLS-1$ //$NON-NLS-2$
              .append(".").append(resultSet.getString("MICRO")).toString(); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        return version;
      }
    }
  }
  
  /**
   * Prefers the shortfile column and falls back to the BLOB, relying on the SELECT_ALL_STATEMENT
   * column order. Returns null only when both columns are NULL.
   */
  private static byte[] getFileData(ResultSet resultSet) throws SQLException
  {
    // column 4 holds the short file content, column 3 the blob
    byte[] fileData = resultSet.getBytes(4);
    if (fileData == null)
    {
      fileData = resultSet.getBytes(3);
    }
    return fileData;
  }
  
  /**
   * Counts all distinct rich texts in the DB.
   * 
   * @param outermost
   * @return
   * @throws SQLException
   */
  public static long countRichTexts(MDFOutermostPackage outermost) throws SQLException
  {
    if (isRichtextWorkspaceDirectoryInvalid(outermost))
    {
      return 0;
    }
    
    try (MDFRichTextManagerAutoCloseable mdfRichtTextManager = getConnectionToRichTextDataBase(outermost))
    {
      Connection connection = mdfRichtTextManager.getConnection();
      try (PreparedStatement statement = connection.prepareStatement(COUNT_ALL_RICH_TEXTS))
      {
        // Stays -1 only if COUNT returns no row; an invalid directory returns 0 before any query.
        long count = -1;
        try (ResultSet resultSet = statement.executeQuery())
        {
          if (resultSet.next())
          {
            count = resultSet.getLong(1);
          }
        }
        return count;
      }
    }
  }
  
  /**
   * Returns all distinct rich texts in the DB.
   * 
   * @param connection
   * @return
   * @throws SQLException
   */
  public static Set<String> getAllRichTexts(Connection connection) throws SQLException
  {
    // Collects the distinct UUIDs on a connection the caller supplies, through an uncached
    // statement and without taking any of the locks.
    Set<String> richTextUUIDs = new HashSet<>();
    
    try (PreparedStatement statement = connection.prepareStatement(GET_ALL_RICH_TEXTS))
    {
      try (ResultSet resultSet = statement.executeQuery())
      {
        while (resultSet.next())
        {
          richTextUUIDs.add(resultSet.getString(1));
        }
      }
      
      return richTextUUIDs;
    }
  }
  
  public static int getOpenConnectionCount()
  {
    return _richTextDBConnectionCache.size();
  }
  
  /**
   * Commits the pending transaction on the package's shared connection, including writes that
   * other methods here left uncommitted.
   */
  public static void commit(MDFOutermostPackage outermostPackage) throws SQLException
  {
    if (isRichtextWorkspaceDirectoryInvalid(outermostPackage))
    {
      return;
    }
    
    try (MDFRichTextManagerAutoCloseable mdfRichtTextManager = getConnectionToRichTextDataBase(outermostPackage))
    {
      Connection connection = mdfRichtTextManager.getConnection();
      commit(connection);
    }
  }
  
  /**
   * Null-safe, so catch blocks can call it before a connection has been obtained.
   */
  private static void commit(Connection connection) throws SQLException
  {
    if (connection != null)
    {
      connection.commit();
    }
  }
  
  public static void rollback(MDFOutermostPackage outermostPackage) throws SQLException
  {
    if (isRichtextWorkspaceDirectoryInvalid(outermostPackage))
    {
      return;
    }
    
    try (MDFRichTextManagerAutoCloseable mdfRichtTextManager = getConnectionToRichTextDataBase(outermostPackage))
    {
      Connection connection = mdfRichtTextManager.getConnection();
      rollback(connection);
    }
  }
  
  private static void rollback(Connection connection) throws SQLException
  {
    if (connection != null)
    {
      connection.rollback();
    }
  }
  
  /**
   * Returns the length of the single file in the folder whose name ends with data. Returns 0 when
   * there is no such file, more than one, or the folder cannot be listed. closeConnection compares
   * these values to decide on defrag.
   */
  public static long getDbFileSize(File dbFolder)
  {
    File[] list = dbFolder.listFiles((dir, name) -> {
      return name.endsWith("data"); //$NON-NLS-1$
    });
    
    return (list != null) && (list.length == 1) ? list[0].length() : 0;
  }
  
  /**
   * Creates a checkpoint in the database to persist the latest changes.
   * 
   * @param mdfOutermostPackage
   * @throws SQLException
   */
  public static void checkPoint(MDFOutermostPackage mdfOutermostPackage) throws SQLException
  {
    // skip checkpoint if it is disabled, for temporary outermost packages or if
    // the rich text workspace directory is invalid
    if (((IInternalMDFOutermostPackage) mdfOutermostPackage).isRichtextDBCheckpointDisabled()
        || ((IInternalMDFOutermostPackage) mdfOutermostPackage).isTemporaryOutermost()
        || isRichtextWorkspaceDirectoryInvalid(mdfOutermostPackage))
    {
      return;
    }
    
    // Opens or reuses the connection to run CHECKPOINT, so unlike persistentCommitToDB it opens
    // the database if no connection is cached.
    try (MDFRichTextManagerAutoCloseable mdfRichtTextManager = getConnectionToRichTextDataBase(mdfOutermostPackage))
    {
      Connection connection = mdfRichtTextManager.getConnection();
      if (connection != null)
      {
        try (Statement statement = connection.createStatement())
        {
          statement.execute("CHECKPOINT"); //$NON-NLS-1$
        }
      }
    }
  }
  
  /**
   * Resolves the package's rich text workspace directory and delegates to the File variant.
   */
  public static MDFRichTextManagerAutoCloseable getConnectionToRichTextDataBase( //
      MDFOutermostPackage outermostPackage)
      throws SQLException
  {
    File dbFolder = outermostPackage.getRichTextWorkspaceDirectory();
    return getConnectionToRichTextDataBase(dbFolder);
  }
  
  /**
   * Wraps the path in a File. The cache is keyed by File, and File equality compares path names,
   * so differently written paths to one folder get separate cache entries.
   */
  public static MDFRichTextManagerAutoCloseable getConnectionToRichTextDataBase( //
      String richTextDBDirectory)
      throws SQLException
  {
    File dbFolder = new File(richTextDBDirectory);
    return getConnectionToRichTextDataBase(dbFolder);
  }
  
  /**
   * Checks if the richText is already contained in the DB
   * 
   * @param richTextUUID
   * @return
   * @throws SQLException
   */
  public static boolean isRichTextContainedInDB(File richtextDirectory, String richTextUUID) throws SQLException
  {
    // Returns false without opening anything when the folder is missing. Otherwise it uses the
    // cached count statement under _getLock to check whether any file row exists for the UUID.
    if (!richtextDirectory.exists())
    {
      return false;
    }
    
    try (MDFRichTextManagerAutoCloseable mdfRichtTextManager = getConnectionToRichTextDataBase(richtextDirectory))
    {
      Connection connection = mdfRichtTextManager.getConnection();
      
      try
      {
        _getLock.lock();
        PreparedStatement preparedStatement = getPreparedStatement(connection,
            SELECT_COUNT_STATEMENT);
        preparedStatement.setString(1, richTextUUID);
        
        try (ResultSet resultSet = preparedStatement.executeQuery())
        {
          if (resultSet.next())
          {
            int count = resultSet.getInt(1);
            return count > 0;
          }
        }
      }
      finally
      {
        _getLock.unlock();
      }
    }
    return false;
  }
  
  /**
   * Opens a new connection to the rich text database in the given folder.
   * The connection will be cached and is reused if already opened. You can close
   * the connection by closing the {@link AutoCloseable} provided.
   * 
   * @param dbFolder working directory of the DB (this is the rich text workspace
   *          directory)
   * @return
   * @throws SQLException
   */
  public static MDFRichTextManagerAutoCloseable getConnectionToRichTextDataBase(File dbFolder)
      throws SQLException
  {
    // The handle's initializer runs on construction, so creating the handle already opens or
    // reuses the connection and counts one use. close() releases that use without closing the JDBC
    // connection, which only closeConnection does once the count is zero.
    return new MDFRichTextManagerAutoCloseable()
    {
      private MDFRichtTextConnection _mdfRichtTextConnection;
      
      {
        try
        {
          // synchronize rich text connection cache
          // --> we either reuse open connection or we create a new one
          // it is important that we do it ATOMIC, otherwise there might be
          // concurrent operations that open multiple connections!
          _lock.lock();
          
          _mdfRichtTextConnection = _richTextDBConnectionCache.get(dbFolder);
          // A cached connection that has been closed is replaced by a new one, and its cache entry
          // is overwritten.
          if ((_mdfRichtTextConnection == null) || _mdfRichtTextConnection.getConnection().isClosed())
          {
            _mdfRichtTextConnection = new MDFRichtTextConnection(getRichTextDataBaseSQLConnection(dbFolder));
            _richTextDBConnectionCache.put(dbFolder, _mdfRichtTextConnection);
          }
          
          // use() runs inside _lock together with the lookup. closeConnection checks isInUse under
          // the same lock, so it cannot close a connection between lookup and counting.
          _mdfRichtTextConnection.use();
        }
        finally
        {
          _lock.unlock();
        }
      }
      
      @Override
      public void close()
      {
        // The release is done under _lock, so it cannot interleave with the isInUse check in
        // closeConnection.
        try
        {
          _lock.lock();
          if (_mdfRichtTextConnection != null)
          {
            _mdfRichtTextConnection.release();
          }
        }
        finally
        {
          _lock.unlock();
        }
      }
      
      @Override
      public Connection getConnection()
      {
        return _mdfRichtTextConnection.getConnection();
      }
    };
  }
  
  /**
   * Cached wrapper that pairs one JDBC connection with the number of open handles on it;
   * closeConnection refuses to close while the count is above zero.
   */
  private static class MDFRichtTextConnection
  {
    /**
     * Atomic, although every use and release in this class happens under _lock.
     */
    private final AtomicInteger _usageCount = new AtomicInteger(0);
    
    private Connection _connection;
    
    public MDFRichtTextConnection(Connection connection)
    {
      this._connection = connection;
    }
    
    public Connection getConnection()
    {
      return _connection;
    }
    
    public void use()
    {
      _usageCount.incrementAndGet();
    }
    
    public void release()
    {
      _usageCount.decrementAndGet();
    }
    
    public boolean isInUse()
    {
      if (_usageCount.get() > 0)
      {
        return true;
      }
      
      return false;
    }
  }
  
  /**
   * Handle returned by getConnectionToRichTextDataBase. close() is redeclared without a throws
   * clause, so try-with-resources blocks need no catch for Exception.
   */
  public interface MDFRichTextManagerAutoCloseable extends AutoCloseable
  {
    Connection getConnection();
    
    @Override
    void close();
  }
}
