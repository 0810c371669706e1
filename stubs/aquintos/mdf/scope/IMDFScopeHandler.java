package aquintos.mdf.scope;

/**
 * Stand-in for the host's type IMDFScopeHandler.
 */
public interface IMDFScopeHandler {
}
