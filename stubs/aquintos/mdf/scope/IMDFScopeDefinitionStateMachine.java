package aquintos.mdf.scope;

/**
 * Stand-in for the host's type IMDFScopeDefinitionStateMachine.
 */
public interface IMDFScopeDefinitionStateMachine {
}
