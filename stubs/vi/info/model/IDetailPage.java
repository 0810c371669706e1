package vi.info.model;

/**
 * Stand-in for the host's detail page of an information entry: a table of columns and detail
 * entries (rows).
 */
public interface IDetailPage {
}
