package aquintos.mdf.filesupport;

import java.util.Map;

/**
 * Stand-in for the host's request to store file resources in the repository.
 */
public class PutFilesEnvironment {

  private final Map<IFileResource, FileStoreData> _resourcesToStore;
  private final long _totalBytes;
  private final boolean _fromInitModel;
  private String _commitComment = ""; //$NON-NLS-1$
  private boolean _keepFileId;

  /**
   * @param resourcesToStore the resources with the data to store with each
   * @param totalBytes their total size
   * @param fromInitModel whether the store is part of a model initialisation
   */
  public PutFilesEnvironment(Map<IFileResource, FileStoreData> resourcesToStore, long totalBytes, boolean fromInitModel) {
    _resourcesToStore = resourcesToStore;
    _totalBytes = totalBytes;
    _fromInitModel = fromInitModel;
  }

  /** The resources to store, each with the data to store with it. */
  public Map<IFileResource, FileStoreData> getResourcesToStore() {
    return _resourcesToStore;
  }

  public boolean isKeepFileId() {
    return _keepFileId;
  }

  public void setCommitComment(String commitComment) {
    _commitComment = commitComment;
  }

  /** Whether the files keep their file ids instead of getting new ones. */
  public void setKeepFileId(boolean keepFileId) {
    _keepFileId = keepFileId;
  }

  @Override
  public String toString() {
    return "PutFilesEnvironment[" + _resourcesToStore.size() + " resources, " + _totalBytes + " bytes, init=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        + _fromInitModel + ", keepFileId=" + _keepFileId + ", comment=" + _commitComment + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
}
