package vi.mdf.nodsl.modeling.util.locale;

import aquintos.utilities.Pair;
import aquintos.utilities.service.IExternalM2MUtility;

import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicClassMembers;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.osgi.service.component.annotations.Component;

/**
 * Utility class for operations related to MDF Localization support.
 *
 */
@Component
@Keep
@KeepPublicClassMembers
@SuppressWarnings("deprecation")
public class LocaleUtility implements IExternalM2MUtility {

  /**
   * Checks whether any locale instance has a valid ISO Language.
   * 
   * @param locale The {@link Locale} to check.
   * 
   * @return {@code true} if the locale {@link String} refers to a valid iso value, else {@code false}.
   */
  public static boolean hasISOLanguage(Locale locale) {

    // A null locale counts as having no ISO language.
    if (locale == null) {
      // Null String
      return false;
    }

    // Two-letter codes are looked up in the list directly, and three-letter codes against the ISO3
    // form of each listed code. For example "de" matches, and "deu" matches through "de". An empty
    // language gives false.
    return isISO(Locale.getISOLanguages(), locale.getLanguage(), l -> new Locale(l).getISO3Language());
  }

  /**
   * Checks whether any {@link Locale} instance has a valid ISO Country.
   * 
   * @param locale The {@link Locale} to check.
   * 
   * @return {@code true} if the locale country {@link String} refers to a valid iso value, else {@code false}.
   */
  public static boolean hasISOCountry(Locale locale) {

    if (locale == null) {
      // Null String
      return false;
    }

    String country = locale.getCountry();

    // A locale without a country is accepted here, while a locale without a language fails
    // hasISOLanguage.
    if (country == null || country.isEmpty()) {
      // Country is optional for locale. Country in default locale instance is empty.
      return true;
    }

    // "en" only serves to build a Locale on which getISO3Country can run. The three-letter country
    // does not depend on it.
    return isISO(Locale.getISOCountries(), country, l -> new Locale("en", l).getISO3Country());
  }

  /**
   * Checks whether the values are compliant with the specified ISO standard.
   * 
   * @param isoValues The available iso values for the specified type. For ex: ISO2/ISO3 languages, ISO2/ISO3
   * Countries.
   * @param stringToCheck The text to check against the isoValues. The data is assumed to be valid iso standard
   * data, that can be mapped with the isoValues.
   * @param iso3Mapper Maps the {@code isoValues} to their respective ISO3 form, to test for the same. For Ex:
   * ISO2 Country DE to ISO3 DEU.
   * 
   * @return {@code true} if the value confirms to the specified ISO array of size2 or size3.
   */
  private static boolean isISO(String[] isoValues, String stringToCheck, UnaryOperator<String> iso3Mapper) {

    if (stringToCheck == null || stringToCheck.isEmpty()) {
      // Null and Empty Strings are not ISO.
      return false;
    }

    int length = stringToCheck.length();

    boolean isISO = false;

    // Any length other than 2 or 3 is never ISO. The comparison is case sensitive, so "DE" matches
    // the country list but "de" does not.
    if (length == 2) {
      isISO = Arrays.asList(isoValues).contains(stringToCheck);

      // Comparing ISO3 Form of the ISO2 is not required for this case.

    } else if (length == 3) { // ISO3

      // Maps every listed code on each call, so the cost grows with the size of the list.
      Optional<String> correspondingValue = Arrays.stream(isoValues)
          .map(l -> iso3Mapper.apply(l))
          .filter(v -> v.equals(stringToCheck))
          .findFirst();

      isISO = correspondingValue.isPresent();
    }

    return isISO;
  }

  /**
   * Splits a token of the form "role (language)" into the role name and the parsed language.
   *
   * @param token The token to parse.
   * @return The role name without trailing blanks and the parsed language, or {@code null} as language if none is
   * given.
   */
  public static Pair<String, ParsedLanguage> parseRoleAndLanguageOfAttributeString(String token) {

    ParsedLanguage language = null;
    // Example: "name (de)" splits into "name " and "de)", giving role "name" and language "de".
    // "label (2)" gives index 2. Without "(" the whole token is the role name, blanks included,
    // and the language is null. The token must not be null.
    String[] split = token.split("\\(");
    String rolename = split[0];

    if (split.length > 1) {
      // Strip the blanks between role name and the opening bracket.
      while (rolename.endsWith(" ")) {
        // Only trailing spaces are stripped. Leading blanks and tabs stay in the role name.
        rolename = rolename.substring(0, rolename.length() - 1);
      }
      String[] temp = split[1].split("\\)");
      // Anything after the closing bracket is ignored.
      String languageString = temp[0].trim();
      language = getParsedLanguage(languageString);
    }

    return new Pair<>(rolename, language);
  }

  /**
   * Parses a language given either as an index or as a language string.
   *
   * @param languageString The language to parse.
   * @return The {@link ParsedLanguage}, or {@code null} if the string is empty.
   */
  public static ParsedLanguage getParsedLanguage(String languageString) {

    ParsedLanguage language = null;

    // Only ASCII digits make an index; there is no sign, so the index is never negative. A digit
    // run beyond int range, such as "99999999999", throws NumberFormatException.
    if (languageString.matches("\\d+")) {
      Integer index = Integer.valueOf(languageString);
      language = new ParsedLanguage(index.intValue());
    } else if (!languageString.isEmpty()) {
      // Any other non-empty text is kept unvalidated as a language string. An empty string gives
      // null, and a null string throws.
      language = new ParsedLanguage(languageString);
    }

    return language;
  }
}
