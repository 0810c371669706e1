package aquintos.mdf.filesupport;

/**
 * Stand-in for the host's type IMDFResource.
 */
public interface IMDFResource {
}
