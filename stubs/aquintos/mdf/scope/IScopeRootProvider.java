package aquintos.mdf.scope;

/**
 * Stand-in for the host's provider of the active scope root XMI-IDs.
 */
public interface IScopeRootProvider {

  ActiveScopeRoots getActiveScopeRootXmiids();
}
