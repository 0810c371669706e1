package aquintos.commonresources.scopefilter;

/**
 * Stand-in for the host's enumeration FilterScopeState.
 */
public enum FilterScopeState {
}
