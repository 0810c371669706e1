package vi.status.nodsl.base;

/**
 * Stand-in for the host's type IResultStatus.
 */
public interface IResultStatus<T> {
}
