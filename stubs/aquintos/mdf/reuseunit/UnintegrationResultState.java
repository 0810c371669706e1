package aquintos.mdf.reuseunit;

/**
 * Stand-in for the host's enumeration UnintegrationResultState.
 */
public enum UnintegrationResultState {
}
