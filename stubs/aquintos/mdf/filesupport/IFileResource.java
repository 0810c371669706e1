package aquintos.mdf.filesupport;

import java.io.File;

import ru.novosoft.mdf.ext.MDFFile;

import vi.status.nodsl.base.IResultStatus;

/**
 * Stand-in for the host's resource of a managed file: the model's file object, its stored
 * identity (file id, checksum, size) and its local copy.
 */
public interface IFileResource extends IMDFResource {

  MDFFile getMDFFile();

  String getFileId();

  String getFileName();

  /** The path of the file within its workspace. */
  String getPath();

  /** The directory of the local copy. */
  String getLocation();

  /** The local copy (it may not exist yet). */
  File getFile();

  boolean hasLocalCopy();

  /** Fetches the local copy from the repository; the result is the file, or null. */
  IResultStatus<File> fetchLocalCopy();

  String getCheckSum();

  /** Size in bytes. */
  long getSize();
}
