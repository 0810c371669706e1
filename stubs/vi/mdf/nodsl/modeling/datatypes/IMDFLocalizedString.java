package vi.mdf.nodsl.modeling.datatypes;

/**
 * Stand-in for the host's localized string value.
 */
public interface IMDFLocalizedString extends IMDFLocalized<String> {
}
