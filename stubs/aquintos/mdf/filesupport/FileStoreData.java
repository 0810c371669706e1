package aquintos.mdf.filesupport;

/**
 * Stand-in for the host's class FileStoreData.
 */
public class FileStoreData {
}
