package aquintos.mdf.scope;

/**
 * Stand-in for the host's type IMDFScopeConfiguration.
 */
public interface IMDFScopeConfiguration {
}
