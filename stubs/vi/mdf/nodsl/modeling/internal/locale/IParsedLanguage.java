package vi.mdf.nodsl.modeling.internal.locale;

/**
 * Stand-in for the host's parsed language of a localized attribute string (a language or the
 * index of one of the model's languages).
 */
public interface IParsedLanguage {
}
