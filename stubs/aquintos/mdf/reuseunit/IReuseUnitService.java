package aquintos.mdf.reuseunit;

/**
 * Stand-in for the host's type IReuseUnitService.
 */
public interface IReuseUnitService {
}
