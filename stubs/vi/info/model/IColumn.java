package vi.info.model;

/**
 * Stand-in for the host's column of a detail page.
 */
public interface IColumn {
}
