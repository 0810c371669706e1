package vi.mdf.nodsl.modeling;

/**
 * Stand-in for the host's type IStructuredTypeOfCheckerFacade.
 */
public interface IStructuredTypeOfCheckerFacade {
}
