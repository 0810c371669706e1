package aquintos.mdf.filesupport;

import aquintos.mdf.filesupport.richtext.IRichTextResource;

import java.util.Set;

/**
 * Stand-in for the host's request to fetch rich texts from the repository.
 */
public class GetRichTextEnvironment {

  private final Set<IRichTextResource> _resources;
  private boolean _checkNumberOfFiles = true;

  public GetRichTextEnvironment(Set<IRichTextResource> resources) {
    _resources = resources;
  }

  /** The rich texts to fetch. */
  public Set<IRichTextResource> getResources() {
    return _resources;
  }

  /** Whether the number of rich texts fetched is checked against the number asked for. */
  public void setCheckNumberOfFiles(boolean checkNumberOfFiles) {
    _checkNumberOfFiles = checkNumberOfFiles;
  }

  @Override
  public String toString() {
    return "GetRichTextEnvironment[" + _resources.size() + " resources, check=" + _checkNumberOfFiles + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
}
