package vi.mdf.nodsl.modeling.internal.localization;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedString;

/**
 * Stand-in for the host's localized string value: an immutable map from locale to string.
 * {@link #withSvnLocale(Locale)} gives the variant with an SVN locale
 * ({@link MDFLocalizedSVNString}).
 */
public class MDFLocalizedString extends AbstractMDFLocalized<String> implements IMDFLocalizedString {

  protected MDFLocalizedString(Map<Locale, String> values) {
    super(values);
  }

  public static MDFLocalizedString create(Locale locale, String value) {
    return new MDFLocalizedString(Collections.singletonMap(locale, value));
  }

  public static MDFLocalizedString create(Map<Locale, String> values) {
    return new MDFLocalizedString(values);
  }

  /** A copy with the value of the given locale set (an SVN locale is kept). */
  public MDFLocalizedString plus(Locale locale, String value) {
    return new MDFLocalizedString(valuesPlus(locale, value));
  }

  /** A copy with the same values whose SVN locale is the given one. */
  public MDFLocalizedString withSvnLocale(Locale svnLocale) {
    return new MDFLocalizedSVNString(getValues(), svnLocale);
  }
}
