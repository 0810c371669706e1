package aquintos.mdf.reuseunit;

/**
 * Stand-in for the host's type IReuseUnitHelperService.
 */
public interface IReuseUnitHelperService {
}
