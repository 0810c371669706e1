package vi.mdf.nodsl.modeling.datatypes;

/**
 * Stand-in for the host's type IMDFLocalized.
 */
public interface IMDFLocalized<T> {
}
