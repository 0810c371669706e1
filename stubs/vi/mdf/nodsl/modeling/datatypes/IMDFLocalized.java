package vi.mdf.nodsl.modeling.datatypes;

import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the host's localized attribute value: one value of type T per locale.
 */
public interface IMDFLocalized<T> {

  /** The locales that have a value. */
  Set<Locale> containedLocales();

  /** The value for the locale, or null if there is none. */
  T getValue(Locale locale);

  /** The value for the locale as a string, or null if there is none. */
  String toString(Locale locale);
}
