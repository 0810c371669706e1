package vi.mdf.nodsl.modeling.datatypes;

/**
 * Stand-in for the host's type IMDFLocalizedRichText.
 */
public interface IMDFLocalizedRichText {
}
