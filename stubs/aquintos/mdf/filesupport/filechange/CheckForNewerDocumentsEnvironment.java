package aquintos.mdf.filesupport.filechange;

import java.util.Set;

import ru.novosoft.mdf.ext.MDFFile;

/**
 * Stand-in for the host's request to check files for newer documents, built fluently.
 */
public class CheckForNewerDocumentsEnvironment {

  /** Where to look for newer documents. */
  public enum MODE {
    /** In the repository and locally. */
    BOTH
  }

  private final Set<MDFFile> _artifacts;
  private MODE _mode = MODE.BOTH;

  private CheckForNewerDocumentsEnvironment(Set<MDFFile> artifacts) {
    _artifacts = artifacts;
  }

  /** A check of the given files. */
  public static CheckForNewerDocumentsEnvironment artifacts(Set<MDFFile> artifacts) {
    return new CheckForNewerDocumentsEnvironment(artifacts);
  }

  public CheckForNewerDocumentsEnvironment setMode(MODE mode) {
    _mode = mode;
    return this;
  }

  @Override
  public String toString() {
    return "CheckForNewerDocumentsEnvironment[" + _artifacts.size() + " files, " + _mode + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
}
