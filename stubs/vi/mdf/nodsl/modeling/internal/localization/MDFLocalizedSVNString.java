package vi.mdf.nodsl.modeling.internal.localization;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedSVNString;

/**
 * Stand-in for the host's localized string with an SVN locale (made by
 * {@link MDFLocalizedString#withSvnLocale(Locale)}); immutable like its base.
 */
public class MDFLocalizedSVNString extends MDFLocalizedString implements IMDFLocalizedSVNString {

  private final Locale _svnLocale;

  MDFLocalizedSVNString(Map<Locale, String> values, Locale svnLocale) {
    super(values);
    _svnLocale = svnLocale;
  }

  @Override
  public Locale getSvnLocale() {
    return _svnLocale;
  }

  @Override
  public MDFLocalizedString plus(Locale locale, String value) {
    return new MDFLocalizedSVNString(valuesPlus(locale, value), _svnLocale);
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj) && Objects.equals(_svnLocale, ((MDFLocalizedSVNString) obj)._svnLocale);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + Objects.hashCode(_svnLocale);
  }
}
