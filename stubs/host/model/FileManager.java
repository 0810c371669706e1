package host.model;

import aquintos.mdf.filesupport.DownloadResult;
import aquintos.mdf.filesupport.GetFilesEnvironment;
import aquintos.mdf.filesupport.GetRichTextEnvironment;
import aquintos.mdf.filesupport.IFileLocationManager;
import aquintos.mdf.filesupport.IFileResource;
import aquintos.mdf.filesupport.IMDFFileManager;
import aquintos.mdf.filesupport.PutFilesEnvironment;
import aquintos.mdf.filesupport.filechange.CheckForNewerDocumentsEnvironment;
import aquintos.mdf.filesupport.richtext.IRichTextResource;
import aquintos.mdf.filesupport.richtext.StorableRichText;
import aquintos.utilities.Pair;
import aquintos.utilities.status.ResultStatus;
import aquintos.uuid.UUIDFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFRichText;

import vi.mdf.nodsl.modeling.richtext.PutRichTextsEnvironment;
import vi.mdf.nodsl.modeling.richtext.RichTextData;
import vi.mdf.nodsl.modeling.richtext.RichTextToOwnerToAttributeMapping;
import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager;
import vi.status.nodsl.base.IResultStatus;

/**
 * Part of the stand-in host's in-memory repository: the file manager of an outermost package that
 * has a workspace ({@link OutermostPackage#setWorkspaceDirectory}). It manages every file object of
 * its package; the local copy of a file lies in the files workspace in a folder named by the file's
 * version id, under the file's original name (no file has a managed-files or workspace definition,
 * none is a configuration file). The repository lives in memory: stored file contents by file id
 * and stored rich text entries by rich text UUID. Storing copies the local copies (of rich texts:
 * their content, else their entries in the local rich text database) into the repository, files
 * get a new committed file id unless they keep theirs; fetching writes the repository's content as
 * local copies (rich texts into the package's local rich text database). Checksums are SHA-256 hex
 * digests. One user works alone, so nobody makes a document newer than its local copy.
 */
final class FileManager implements IMDFFileManager, IFileLocationManager {

  private static final String PLUGIN_ID = "host.model"; //$NON-NLS-1$

  private final OutermostPackage _package;

  private final File _filesDirectory;

  private final Map<String, byte[]> _storedFiles = new ConcurrentHashMap<>();

  private final Map<String, Map<String, Pair<byte[], Boolean>>> _storedRichTexts = new ConcurrentHashMap<>();

  FileManager(OutermostPackage outermostPackage, File filesDirectory) {
    _package = outermostPackage;
    _filesDirectory = filesDirectory;
  }

  /** The resource of the file object with its local copy in the files workspace. */
  IFileResource resource(MDFFile file) {
    return new FileResource(file, new File(_filesDirectory, file.mdfGetVersionID()));
  }

  @Override
  public String getId() {
    return PLUGIN_ID + ".files"; //$NON-NLS-1$
  }

  @Override
  public IFileLocationManager getFileLocationManager() {
    return this;
  }

  /** The model initialisation makes no difference here. */
  @Override
  public MDFAutoCloseable execWithEnabledModelInit() {
    return () -> {
    };
  }

  // ---- files

  /** The SHA-256 hex digest of the file's content; null if there is no such file. */
  @Override
  public String calculateChecksum(File file) {
    return checksum(file);
  }

  static String checksum(File file) {
    if (file == null || !file.isFile()) {
      return null;
    }
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) { //$NON-NLS-1$
        hex.append(String.format("%02x", b)); //$NON-NLS-1$
      }
      return hex.toString();
    }
    catch (IOException | NoSuchAlgorithmException e) {
      return null;
    }
  }

  @Override
  public boolean compareChecksum(String checkSum1, String checkSum2) {
    return sameChecksum(checkSum1, checkSum2);
  }

  static boolean sameChecksum(String checkSum1, String checkSum2) {
    return checkSum1 != null && checkSum1.equals(checkSum2);
  }

  /** Every file object of the package is managed here. */
  @Override
  public boolean isManagedFile(MDFFile file) {
    return file.mdfGetOutermostPackage() == _package;
  }

  @Override
  public boolean isManagedFilesDefinition(MDFFile file) {
    return false;
  }

  @Override
  public boolean isManagedFilesWorkspaceDefiniton(MDFFile file) {
    return false;
  }

  @Override
  public boolean isModelImExportConfigurationFile(MDFFile file) {
    return false;
  }

  @Override
  public boolean isConfigFile(MDFFile file) {
    return false;
  }

  /** The file objects in the subtrees of the objects. */
  @Override
  public Collection<MDFFile> getRelatedMdfFiles(List<MDFObject> mdfObjects) {
    return mdfObjects.stream().flatMap(MDFObject::subtree).filter(MDFFile.class::isInstance).map(MDFFile.class::cast)
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  @Override
  public Collection<IFileResource> getRelatedFileResources(List<MDFObject> mdfObjects) {
    return getRelatedMdfFiles(mdfObjects).stream().map(this::resource).collect(Collectors.toList());
  }

  @Override
  public IFileResource getResourceFromDirectory(MDFFile file, IPath directory) {
    return new FileResource(file, directory.toFile());
  }

  /** Writes the stored content of each resource as its local copy; those not stored are not loaded. */
  @Override
  public IResultStatus<DownloadResult> getFiles(GetFilesEnvironment environment, IProgressMonitor monitor) {
    DownloadResult result = new DownloadResult();
    for (IFileResource resource : environment.getResources()) {
      if (!fetch(resource)) {
        result.getNotLoadedFiles().add(resource);
      }
    }
    return result.getNotLoadedFiles().isEmpty() ? ResultStatus.createOK(result)
        : ResultStatus.createError(result, result.getNotLoadedFiles().size() + " file(s) not in the repository"); //$NON-NLS-1$
  }

  private boolean fetch(IFileResource resource) {
    byte[] content = resource.getFileId() == null ? null : _storedFiles.get(resource.getFileId());
    if (content == null) {
      return false;
    }
    try {
      Files.createDirectories(resource.getFile().getParentFile().toPath());
      Files.write(resource.getFile().toPath(), content);
      return true;
    }
    catch (IOException e) {
      return false;
    }
  }

  /**
   * Stores the local copy of each resource under the file's id (a new committed id unless the
   * file keeps its id) and gives the file object its id, checksum and size.
   */
  @Override
  public IStatus putFiles(PutFilesEnvironment environment, IProgressMonitor monitor) {
    for (IFileResource resource : environment.getResourcesToStore().keySet()) {
      MDFFile file = resource.getMDFFile();
      try {
        byte[] content = Files.readAllBytes(resource.getFile().toPath());
        String fileId = environment.isKeepFileId() && file.mdfGetFileID() != null ? file.mdfGetFileID()
            : "F" + UUIDFactory.createUUID(); //$NON-NLS-1$
        _storedFiles.put(fileId, content);
        if (!fileId.equals(file.mdfGetFileID())) {
          file.mdfSetFileID(fileId, this);
        }
        file.mdfSetCheckSum(calculateChecksum(resource.getFile()), this);
        file.mdfSetFileSize(content.length, this);
      }
      catch (IOException e) {
        return new Status(IStatus.ERROR, PLUGIN_ID, "Cannot store " + resource.getFile(), e); //$NON-NLS-1$
      }
    }
    return Status.OK_STATUS;
  }

  /** The local copies are the newest documents: nobody else changes the repository. */
  @Override
  public void checkForNewerDocumentsAvailable(CheckForNewerDocumentsEnvironment environment, IProgressMonitor monitor) {
    // nothing is newer
  }

  // ---- file locations

  @Override
  public IPath getFileDirectoryInDefaultFilesWorkspace(MDFFile file, boolean create, IPath root) {
    IPath directory = root.append(file.mdfGetVersionID());
    if (create) {
      directory.toFile().mkdirs();
    }
    return directory;
  }

  /** The folder "backup-NUMBER" beside the files workspace. */
  @Override
  public IPath getRootFilesDirectoryInWorkspaceForBackup(MDFOutermostPackage outermostPackage,
      long pvSuccNumberForFiles) {
    return new Path(_filesDirectory.getParent()).append("backup-" + pvSuccNumberForFiles); //$NON-NLS-1$
  }

  @Override
  public String getDirectoryForImExportConfigurationFile(MDFFile file) {
    return resource(file).getLocation();
  }

  @Override
  public String getDirectoryForManagedFileWithoutWorkspaceDefinition(MDFFile file) {
    return resource(file).getLocation();
  }

  /** A file object with the directory of its local copy. */
  private final class FileResource implements IFileResource {

    private final MDFFile _file;

    private final File _directory;

    FileResource(MDFFile file, File directory) {
      _file = file;
      _directory = directory;
    }

    @Override
    public MDFFile getMDFFile() {
      return _file;
    }

    @Override
    public String getFileId() {
      return _file.mdfGetFileID();
    }

    @Override
    public String getFileName() {
      return _file.mdfGetOrigFileName();
    }

    @Override
    public String getPath() {
      return _file.mdfGetVersionID() + "/" + getFileName(); //$NON-NLS-1$
    }

    @Override
    public String getLocation() {
      return _directory.getAbsolutePath();
    }

    @Override
    public File getFile() {
      return new File(_directory, getFileName());
    }

    @Override
    public boolean hasLocalCopy() {
      return getFile().isFile();
    }

    @Override
    public IResultStatus<File> fetchLocalCopy() {
      return hasLocalCopy() || fetch(this) ? ResultStatus.createOK(getFile())
          : ResultStatus.createError("Not in the repository: " + getFileId()); //$NON-NLS-1$
    }

    @Override
    public String getCheckSum() {
      return _file.mdfGetCheckSum();
    }

    @Override
    public long getSize() {
      return _file.mdfGetFileSize();
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileResource && ((FileResource) obj)._file == _file
          && ((FileResource) obj)._directory.equals(_directory);
    }

    @Override
    public int hashCode() {
      return Objects.hash(_file, _directory);
    }

    @Override
    public String toString() {
      return getFile().toString();
    }
  }

  // ---- rich texts

  @Override
  public IRichTextResource getResource(MDFRichText richText) {
    return new RichTextResource(richText);
  }

  /** Writes the stored entries of each rich text into the local rich text database of its package. */
  @Override
  public IStatus getRichTexts(GetRichTextEnvironment environment, IProgressMonitor monitor) {
    for (IRichTextResource resource : environment.getResources()) {
      MDFRichText richText = resource.getRichText();
      Map<String, Pair<byte[], Boolean>> entries = _storedRichTexts.get(richText.getUUID());
      if (entries == null) {
        return new Status(IStatus.ERROR, PLUGIN_ID, "Rich text not in the repository: " + richText.getUUID()); //$NON-NLS-1$
      }
      IStatus status = storeLocally(richText, entries);
      if (!status.isOK()) {
        return status;
      }
    }
    return Status.OK_STATUS;
  }

  private IStatus storeLocally(MDFRichText richText, Map<String, Pair<byte[], Boolean>> entries) {
    OutermostPackage owner = richText.getOutermostPackage() instanceof OutermostPackage
        ? (OutermostPackage) richText.getOutermostPackage() : _package;
    try {
      for (Map.Entry<String, Pair<byte[], Boolean>> entry : entries.entrySet()) {
        MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(owner.getRichTextWorkspaceDirectory().getAbsolutePath(),
            richText.getUUID(), entry.getKey(), new ByteArrayInputStream(entry.getValue().getValue1()),
            entry.getValue().getValue2());
      }
      return Status.OK_STATUS;
    }
    catch (Exception e) {
      return new Status(IStatus.ERROR, PLUGIN_ID, "Cannot store rich text " + richText.getUUID() + " locally", e); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /** The content.xml entry of the stored rich text. */
  @Override
  public IResultStatus<String> loadRichTextContent(IRichTextResource resource) {
    Map<String, Pair<byte[], Boolean>> entries = _storedRichTexts.get(resource.getRichText().getUUID());
    Pair<byte[], Boolean> content = entries == null ? null : entries.get("content.xml"); //$NON-NLS-1$
    return content == null ? ResultStatus.createError("Rich text not in the repository") //$NON-NLS-1$
        : ResultStatus.createOK(new String(content.getValue1(), StandardCharsets.UTF_8));
  }

  /** Stores each rich text's content, or else its entries in the local rich text database. */
  @Override
  public IStatus putRichTexts(PutRichTextsEnvironment environment, IProgressMonitor monitor) {
    for (StorableRichText storable : environment.getRichTexts()) {
      MDFRichText richText = storable.getRichText();
      Map<String, Pair<byte[], Boolean>> entries = new HashMap<>(richText.getAllRichTextContent(false));
      if (entries.isEmpty()) {
        entries.putAll(localEntries(richText));
      }
      if (entries.isEmpty()) {
        return new Status(IStatus.ERROR, PLUGIN_ID, "No content for rich text " + richText.getUUID()); //$NON-NLS-1$
      }
      _storedRichTexts.put(richText.getUUID(), entries);
    }
    return Status.OK_STATUS;
  }

  private Map<String, Pair<byte[], Boolean>> localEntries(MDFRichText richText) {
    try {
      return MDFRichTextLocalDataBaseManager.getAllRichTextFiles(
          richText.getOutermostPackage() != null ? richText.getOutermostPackage() : _package, richText.getUUID());
    }
    catch (SQLException e) {
      return new HashMap<>();
    }
  }

  /** The rich text's entries in the local rich text database; null if it has none there. */
  @Override
  public RichTextData readRichTextData(MDFRichText richText, boolean loadContent, IProgressMonitor monitor) {
    Map<String, Pair<byte[], Boolean>> entries = localEntries(richText);
    return entries.isEmpty() ? null : new StoredRichText(richText.getUUID(), entries);
  }

  /**
   * A content document with one paragraph per line of the rich text's plain text; with
   * {@code store} it goes into the local rich text database under the rich text's UUID.
   */
  @Override
  public RichTextData restoreRichTextFromPlainText(MDFRichText richText, boolean store, boolean updateOwner,
      RichTextToOwnerToAttributeMapping richTextToOwnerToAttributeMapping) {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" //$NON-NLS-1$
        + "<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\"" //$NON-NLS-1$
        + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"" //$NON-NLS-1$
        + " xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\">" //$NON-NLS-1$
        + "<office:automatic-styles/><office:body><office:text>"); //$NON-NLS-1$
    for (String line : richText.getPlainText().split("\n", -1)) { //$NON-NLS-1$
      xml.append("<text:p>").append(StringEscapeUtils.escapeXml(line)).append("</text:p>"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    xml.append("</office:text></office:body></office:document-content>"); //$NON-NLS-1$
    Map<String, Pair<byte[], Boolean>> entries = new HashMap<>();
    entries.put("content.xml", new Pair<>(xml.toString().getBytes(StandardCharsets.UTF_8), Boolean.FALSE)); //$NON-NLS-1$
    if (store) {
      storeLocally(richText, entries);
    }
    return new StoredRichText(richText.getUUID(), entries);
  }

  /** A rich text as resource of this manager. */
  private static final class RichTextResource implements IRichTextResource {

    private final MDFRichText _richText;

    RichTextResource(MDFRichText richText) {
      _richText = richText;
    }

    @Override
    public MDFRichText getRichText() {
      return _richText;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof RichTextResource && ((RichTextResource) obj)._richText.getUUID().equals(_richText.getUUID());
    }

    @Override
    public int hashCode() {
      return _richText.getUUID().hashCode();
    }
  }

  /** The data of a rich text: its entries (name to bytes and preview flag). */
  private static final class StoredRichText implements RichTextData {

    private final String _uuid;

    private final Map<String, Pair<byte[], Boolean>> _entries;

    StoredRichText(String uuid, Map<String, Pair<byte[], Boolean>> entries) {
      _uuid = uuid;
      _entries = entries;
    }

    @Override
    public String toString() {
      return "RichTextData[" + _uuid + ", " + _entries.keySet() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
  }
}
