package aquintos.mdf.scope;

/**
 * Stand-in for the host's class MDFScopeRoot.
 */
public class MDFScopeRoot {
}
