package vi.info.model;

/**
 * Stand-in for the host's row of a detail page; it may hold sub rows.
 */
public interface IDetailEntry {
}
