package aquintos.mdf.scope;

/**
 * Stand-in for the host's type IScopeDefinition.
 */
public interface IScopeDefinition {
}
