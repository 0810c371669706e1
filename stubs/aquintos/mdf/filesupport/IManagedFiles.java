package aquintos.mdf.filesupport;

import aquintos.mdf.filesupport.filehandler.IConfigFileDefinition;

/**
 * Stand-in for the host's managed files service.
 */
public interface IManagedFiles {

  /** Caches the files of the definition in advance. */
  void preCacheFiles(IConfigFileDefinition configFileDefinition);
}
