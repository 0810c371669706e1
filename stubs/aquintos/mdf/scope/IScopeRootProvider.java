package aquintos.mdf.scope;

/**
 * Stand-in for the host's type IScopeRootProvider.
 */
public interface IScopeRootProvider {
}
