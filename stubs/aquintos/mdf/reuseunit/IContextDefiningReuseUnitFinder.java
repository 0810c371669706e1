package aquintos.mdf.reuseunit;

/**
 * Stand-in for the host's type IContextDefiningReuseUnitFinder.
 */
public interface IContextDefiningReuseUnitFinder {
}
