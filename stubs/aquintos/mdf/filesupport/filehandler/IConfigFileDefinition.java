package aquintos.mdf.filesupport.filehandler;

import aquintos.mdf.filesupport.IManagedFiles;

import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Stand-in for the host's definition of managed (configuration) files that are mapped to the
 * file system.
 */
public interface IConfigFileDefinition {

  /** The directory of the files in the workspace. */
  String getWorkspaceDirectory();

  String getBaseWorkspaceDirectory();

  boolean isSupportingDirectories();

  /** The metaclass interface of the file objects. */
  Class<? extends MDFFile> getFileClass();

  /** Whether the given file path belongs to this definition. */
  boolean managesPath(String filePath);

  /** The file object of the model for the given path, or null. */
  MDFFile getManagedFileForPath(String path, MDFOutermostPackage outermostPackage);

  void unbindManagedFiles(IManagedFiles managedFiles);

  void activate();

  void deactivate();
}
