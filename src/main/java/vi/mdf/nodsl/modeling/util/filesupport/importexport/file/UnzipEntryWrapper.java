package vi.mdf.nodsl.modeling.util.filesupport.importexport.file;

import aquintos.mdf.filesupport.IMDFFileManager;
import aquintos.uuid.ComposedUUIDParser;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

import ru.novosoft.mdf.ext.MDFFile;

final class UnzipEntryWrapper {

  static final String ENTRY_TOKEN_SEPARATOR = "/";

  /** The {@link MDFFile} to unzip. */
  private MDFFile _mdfFile;

  /**
   * The {@link IPath} of the destination file, built from the destination directory and the original file name.
   */
  private IPath _destFilePath;

  /**
   * The file id as returned by {@link MDFFile#mdfGetFileID()}.
   */
  private String _fileId;

  /**
   * The original UUID of the file. Its version id is used as the first token of an entry name.
   */
  private String _originalUuid;

  /**
   * The file id used in the entry name. If requested, its first character is replaced by
   * {@link IMDFFileManager#OLD_NON_COMMITED_FILEID_PREFIX}.
   */
  private String _adaptedFileId;

  /**
   * The original file name as returned by {@link MDFFile#mdfGetOrigFileName()}.
   */
  private String _fileName;

  protected UnzipEntryWrapper(final MDFFile file, final String destDir, boolean adaptFileId, String originalUuid) {

    _mdfFile = file;
    _fileName = _mdfFile.mdfGetOrigFileName();
    IPath destDirPath = new Path(destDir);
    _destFilePath = destDirPath.append(_fileName);
    // Path.append normalizes ".." segments, so a name such as "../x" would leave destDir. That is
    // rejected here before anything is written.
    if (!destDirPath.isPrefixOf(_destFilePath)) {
      throw new IllegalArgumentException("File name '" + _fileName + "' resolves outside of '" + destDir + "'");
    }
    _fileId = _mdfFile.mdfGetFileID();
    _adaptedFileId = _fileId;
    _originalUuid = originalUuid;

    if (adaptFileId) {
      // Only the first character is replaced. For example, "X1234" becomes the prefix followed by
      // "1234".
      _adaptedFileId = IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX.concat(_fileId.substring(1));
    }
  }

  private String getFileIdBasedEntryName() {
    return _adaptedFileId.concat(ENTRY_TOKEN_SEPARATOR).concat(_fileName);
  }

  private String getOriginalUuidBasedEntryName() {
    // Uses the version part of the original UUID, not the file's current one.
    return ComposedUUIDParser.extractVersionID(_originalUuid).concat(ENTRY_TOKEN_SEPARATOR).concat(_fileName);
  }

  private String getFileUuidBasedEntryName() {
    return _mdfFile.mdfGetVersionID().concat(ENTRY_TOKEN_SEPARATOR).concat(_fileName);
  }

  public IPath getDestFilePath() {
    return _destFilePath;
  }


  /**
   * Registers the destination under all three entry names, so the file is found whichever naming
   * the zip uses. Each name maps to a set because several files may share an entry name.
   */
  public static void mergeUnzipEntryAndRelatedFiles(UnzipEntryWrapper zipEntryWrapper,
      Map<String, Set<String>> zipEntriesToRelatedFileNames) {

    String zipEntryName = zipEntryWrapper.getFileIdBasedEntryName();
    zipEntriesToRelatedFileNames.computeIfAbsent(zipEntryName, m -> new HashSet<>())
        .add(zipEntryWrapper.getDestFilePath().toString());

    zipEntryName = zipEntryWrapper.getOriginalUuidBasedEntryName();
    zipEntriesToRelatedFileNames.computeIfAbsent(zipEntryName, m -> new HashSet<>())
        .add(zipEntryWrapper.getDestFilePath().toString());

    zipEntryName = zipEntryWrapper.getFileUuidBasedEntryName();
    zipEntriesToRelatedFileNames.computeIfAbsent(zipEntryName, m -> new HashSet<>())
        .add(zipEntryWrapper.getDestFilePath().toString());

  }
}
