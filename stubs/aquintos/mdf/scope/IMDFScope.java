package aquintos.mdf.scope;

/**
 * Stand-in for the host's type IMDFScope.
 */
public interface IMDFScope {
}
