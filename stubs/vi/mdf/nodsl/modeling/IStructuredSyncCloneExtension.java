package vi.mdf.nodsl.modeling;

/**
 * Stand-in for the host's type IStructuredSyncCloneExtension.
 */
public interface IStructuredSyncCloneExtension {
}
