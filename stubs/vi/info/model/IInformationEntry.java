package vi.info.model;

/**
 * Stand-in for the host's type IInformationEntry.
 */
public interface IInformationEntry {
}
