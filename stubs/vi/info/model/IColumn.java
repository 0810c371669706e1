package vi.info.model;

/**
 * Stand-in for the host's type IColumn.
 */
public interface IColumn {
}
