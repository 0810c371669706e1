package vi.info.model;

/**
 * Stand-in for the host's type IInformation.
 */
public interface IInformation {
}
