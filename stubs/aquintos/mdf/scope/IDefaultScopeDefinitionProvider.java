package aquintos.mdf.scope;

/**
 * Stand-in for the host's type IDefaultScopeDefinitionProvider.
 */
public interface IDefaultScopeDefinitionProvider {
}
