package aquintos.mdf.reuseunit;

/**
 * Stand-in for the host's type IReuseUnitUnintegrator.
 */
public interface IReuseUnitUnintegrator {
}
