package aquintos.commonresources.scopefilter;

/**
 * Stand-in for the host's scope filter states of model queries.
 */
public enum FilterScopeState {

  /** Only the local model. */
  LOCAL,

  /** The local model and its upstream (reused) content. */
  LOCAL_AND_UPSTREAM
}
