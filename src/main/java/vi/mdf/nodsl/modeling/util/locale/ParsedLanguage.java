package vi.mdf.nodsl.modeling.util.locale;

import java.util.Objects;

import vi.mdf.nodsl.modeling.internal.locale.IParsedLanguage;

/**
 * Contains the parsed language of a localized attribute string. Can either be a language string or an index to the
 * language in the list of available languages in the current model.
 *
 *
 */
public class ParsedLanguage implements IParsedLanguage {

  /**
   * The index of the decoded language, or -1 if unavailable.
   */
  private final int _languageIndex;
  /**
   * The language as a string, or null if unavailable.
   */
  private final String _languageString;

  /**
   * Construct a new ParsedLanguage with an index.
   *
   * @param languageIndex the index
   */
  public ParsedLanguage(int languageIndex) {

    // The index form leaves the string null, so toString prints the number.
    _languageIndex = languageIndex;
    _languageString = null;
  }

  /**
   * Construct a new ParsedLanguage with a {@link String}.
   *
   * @param languageString the {@link String}
   */
  public ParsedLanguage(String languageString) {

    // The string form uses -1 as "no index". new ParsedLanguage(-1) and new ParsedLanguage(null)
    // are therefore equal.
    _languageIndex = -1;
    _languageString = languageString;
  }

  /**
   * Get the index of the decoded language.
   *
   * @return the index, or -1 if it is unavailable
   */
  public int getLanguageIndex() {

    return _languageIndex;
  }

  /**
   * Get the decoded language as string.
   *
   * @return the string, or null
   */
  public String getLanguageString() {

    return _languageString;
  }

  @Override
  public int hashCode() {

    // Both fields take part in hashing and equality, so index 0 and the string "0" differ even
    // though both print as "0".
    return Objects.hash(_languageIndex, _languageString);
  }

  @Override
  public boolean equals(Object other) {

    if (other == this) {
      return true;
    }

    if (other == null || getClass() != other.getClass()) {
      return false;
    }

    ParsedLanguage castOther = (ParsedLanguage) other;
    return Objects.equals(_languageIndex, castOther._languageIndex) &&
        Objects.equals(_languageString, castOther._languageString);
  }

  @Override
  public String toString() {

    // The string form wins, e.g. "de". Otherwise the index is printed, and -1 if neither was
    // given.
    if (_languageString != null) {
      return _languageString;
    }

    return Integer.toString(_languageIndex);
  }
}
