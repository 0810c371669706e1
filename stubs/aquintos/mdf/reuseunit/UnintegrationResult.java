package aquintos.mdf.reuseunit;

/**
 * Stand-in for the host's result of unintegrating one reuse unit.
 */
public interface UnintegrationResult {

  UnintegrationResultState getUnintegrationResultState();
}
