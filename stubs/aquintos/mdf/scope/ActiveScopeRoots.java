package aquintos.mdf.scope;

/**
 * Stand-in for the host's class ActiveScopeRoots.
 */
public class ActiveScopeRoots {
}
