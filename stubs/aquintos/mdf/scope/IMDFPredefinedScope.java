package aquintos.mdf.scope;

/**
 * Stand-in for the host's type IMDFPredefinedScope.
 */
public interface IMDFPredefinedScope {
}
