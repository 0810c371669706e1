package aquintos.mdf.filesupport;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the host's result of downloading files: the resources that could not be loaded
 * (a live set the download fills).
 */
public class DownloadResult {

  private final Set<IMDFResource> _notLoadedFiles = new HashSet<>();

  public Set<IMDFResource> getNotLoadedFiles() {
    return _notLoadedFiles;
  }
}
