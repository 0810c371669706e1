package aquintos.mdf.filesupport.filechange;

/**
 * Stand-in for the host's data about a changed managed file; only passed on here.
 */
public interface ChangedFileData {
}
