package aquintos.mdf.filesupport;

/**
 * Stand-in for the host's resource of the file manager (a managed file or a rich text).
 */
public interface IMDFResource {
}
