package aquintos.mdf.filesupport;

/**
 * Stand-in for the host's enumeration IMDFFileManager.
 */
public enum IMDFFileManager {
}
