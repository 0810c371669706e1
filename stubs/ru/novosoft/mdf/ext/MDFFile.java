package ru.novosoft.mdf.ext;

import aquintos.mdf.filesupport.IFileResource;
import aquintos.mdf.filesupport.IMDFFileManager;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * Stand-in for the host's file object: a model object that stands for a file managed by the
 * repository's file manager (file id, original name, size, checksum, times).
 */
public interface MDFFile extends MDFObject {

  /** The managed file resource; null if the file has none. */
  IFileResource getFile();

  /** The id under which the file manager stores the file. */
  String mdfGetFileID();

  void mdfSetFileID(String fileId, IMDFFileManager fileManager);

  String mdfGetOrigFileName();

  /** Same as {@link #mdfGetOrigFileName()}. */
  String getOrigFileName();

  long mdfGetFileSize();

  void mdfSetFileSize(long fileSize, IMDFFileManager fileManager);

  String mdfGetCheckSum();

  void mdfSetCheckSum(String checkSum, IMDFFileManager fileManager);

  Date mdfGetFileCreationTime();

  void mdfSetFileCreationTime(Date creationTime, IMDFFileManager fileManager);

  Date mdfGetFileLastModificationTime();

  void mdfSetFileLastModificationTime(Date lastModificationTime, IMDFFileManager fileManager);

  /** The inferred identity of the file ("&lt;xmiid&gt;:&lt;succession number&gt;"); may be null. */
  String getInferredIdentity();

  /** New to old UUIDs recorded for the file. */
  Map<String, String> getUUIDMapping();

  /** Attaches the given file to this object under the new parent and file name. */
  IStatus mdfReattachFile(File file, MDFObject newParent, String newFileName, boolean deleteFileWithSameName);
}
