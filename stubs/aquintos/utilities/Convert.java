package aquintos.utilities;

import java.util.Locale;

/**
 * Stand-in for the host's conversions.
 */
public final class Convert {

  private Convert() {
  }

  /**
   * @return the string form of the value, the empty string for null
   */
  public static String toString(Object value) {
    return value == null ? "" : String.valueOf(value);
  }

  /**
   * @param languageTag a language tag as {@link Locale#toLanguageTag()} writes it, or null
   * @return the locale, null for null
   */
  public static Locale toLocale(String languageTag) {
    return languageTag == null ? null : Locale.forLanguageTag(languageTag);
  }
}
