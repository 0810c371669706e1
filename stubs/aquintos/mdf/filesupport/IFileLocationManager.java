package aquintos.mdf.filesupport;

import org.eclipse.core.runtime.IPath;

import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Stand-in for the host's knowledge where the local copies of managed files lie.
 */
public interface IFileLocationManager {

  /** The directory of the file in the default files workspace below the given root. */
  IPath getFileDirectoryInDefaultFilesWorkspace(MDFFile file, boolean create, IPath root);

  /** The root directory of the files of a backup with the given number. */
  IPath getRootFilesDirectoryInWorkspaceForBackup(MDFOutermostPackage outermostPackage, long pvSuccNumberForFiles);

  String getDirectoryForImExportConfigurationFile(MDFFile file);

  /** The directory of a managed file that has no workspace definition, or null/empty if none. */
  String getDirectoryForManagedFileWithoutWorkspaceDefinition(MDFFile file);
}
