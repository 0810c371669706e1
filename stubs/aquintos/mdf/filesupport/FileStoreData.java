package aquintos.mdf.filesupport;

/**
 * Stand-in for the host's data stored with a file resource: its checksum.
 */
public class FileStoreData {

  private final String _checkSum;

  public FileStoreData(String checkSum) {
    _checkSum = checkSum;
  }

  @Override
  public String toString() {
    return "FileStoreData[" + _checkSum + "]"; //$NON-NLS-1$ //$NON-NLS-2$
  }
}
