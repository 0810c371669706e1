package aquintos.mdf.scope;

/**
 * Stand-in for the host's type IScopeChangeVisitor.
 */
public interface IScopeChangeVisitor {
}
