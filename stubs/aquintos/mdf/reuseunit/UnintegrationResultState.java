package aquintos.mdf.reuseunit;

/**
 * Stand-in for the host's states of an unintegration result.
 */
public enum UnintegrationResultState {
  /** The unintegration failed because artifacts are checked out. */
  ERROR_CHECKED_OUT_ARTIFACTS
}
