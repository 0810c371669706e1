package aquintos.mdf.filesupport;

import java.util.Set;

/**
 * Stand-in for the host's request to fetch file resources from the repository.
 */
public class GetFilesEnvironment {

  private final Set<IFileResource> _resources;
  private boolean _checkNumberOfFiles = true;
  private long _pvSuccNumberForFiles = -1;

  public GetFilesEnvironment(Set<IFileResource> resources) {
    _resources = resources;
  }

  /** The resources to fetch. */
  public Set<IFileResource> getResources() {
    return _resources;
  }

  /** Whether the number of files fetched is checked against the number asked for. */
  public void setCheckNumberOfFiles(boolean checkNumberOfFiles) {
    _checkNumberOfFiles = checkNumberOfFiles;
  }

  /** The backup (succession) number whose files are fetched; -1 for the current ones. */
  public void setPvSuccNumberForFiles(long pvSuccNumberForFiles) {
    _pvSuccNumberForFiles = pvSuccNumberForFiles;
  }

  @Override
  public String toString() {
    return "GetFilesEnvironment[" + _resources.size() + " resources, check=" + _checkNumberOfFiles //$NON-NLS-1$ //$NON-NLS-2$
        + ", pvSuccNumber=" + _pvSuccNumberForFiles + "]"; //$NON-NLS-1$ //$NON-NLS-2$
  }
}
