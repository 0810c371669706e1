package aquintos.mdf.scope;

/**
 * Stand-in for the host's type IMDFScopeChangeListener.
 */
public interface IMDFScopeChangeListener {
}
