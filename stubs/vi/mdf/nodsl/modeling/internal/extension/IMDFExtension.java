package vi.mdf.nodsl.modeling.internal.extension;

/**
 * Stand-in for the host's type IMDFExtension.
 */
public interface IMDFExtension {
}
