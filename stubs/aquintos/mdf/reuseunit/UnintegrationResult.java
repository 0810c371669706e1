package aquintos.mdf.reuseunit;

/**
 * Stand-in for the host's type UnintegrationResult.
 */
public interface UnintegrationResult {
}
