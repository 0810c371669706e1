package vi.info.service;

/**
 * Stand-in for the host's type IInformationViewPrinter.
 */
public interface IInformationViewPrinter {
}
