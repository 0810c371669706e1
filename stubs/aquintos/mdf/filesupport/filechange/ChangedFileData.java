package aquintos.mdf.filesupport.filechange;

/**
 * Stand-in for the host's type ChangedFileData.
 */
public interface ChangedFileData {
}
