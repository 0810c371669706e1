package aquintos.mdf.scope;

/**
 * Stand-in for the host's type IMDFClientScopeHandler.
 */
public interface IMDFClientScopeHandler {
}
