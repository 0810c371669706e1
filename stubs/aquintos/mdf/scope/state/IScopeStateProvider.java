package aquintos.mdf.scope.state;

/**
 * Stand-in for the host's type IScopeStateProvider.
 */
public interface IScopeStateProvider {
}
