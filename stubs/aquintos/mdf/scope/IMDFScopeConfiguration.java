package aquintos.mdf.scope;

/**
 * Stand-in for the host's scope configuration.
 */
public interface IMDFScopeConfiguration {

  boolean hasScopeDefinitionModeSupport();
}
