package vi.info.model;

/**
 * Stand-in for the host's type IDetailEntry.
 */
public interface IDetailEntry {
}
