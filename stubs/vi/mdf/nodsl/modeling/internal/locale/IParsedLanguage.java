package vi.mdf.nodsl.modeling.internal.locale;

/**
 * Stand-in for the host's type IParsedLanguage.
 */
public interface IParsedLanguage {
}
