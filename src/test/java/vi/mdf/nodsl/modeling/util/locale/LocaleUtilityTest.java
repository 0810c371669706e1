/*
 * Checks LocaleUtility against a started framework bundle. Attribute strings of the form role plus
 * a bracketed language are split into a Pair of the role and a ParsedLanguage. Locales are
 * accepted as ISO-coded when their language or country is a known code of two or three letters.
 */
package vi.mdf.nodsl.modeling.util.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import aquintos.utilities.Pair;
import vi.mdf.nodsl.modeling.util.RunningBundle;

class LocaleUtilityTest {

  @BeforeAll
  static void startBundle() {
    RunningBundle.framework();
  }

  @Test
  void splitsLocalizedAttributeStringsIntoRoleAndLanguage() {
    // Blanks around the role and inside the brackets are dropped, so "name  ( de-DE )" gives the
    // role "name" and the language "de-DE".
    Pair<String, ParsedLanguage> named = LocaleUtility.parseRoleAndLanguageOfAttributeString("name  ( de-DE )");
    assertEquals(new Pair<>("name", new ParsedLanguage("de-DE")), named);
    // A bracketed number parses into a ParsedLanguage built from that int, not from a tag.
    assertEquals(new ParsedLanguage(2), LocaleUtility.parseRoleAndLanguageOfAttributeString("label (2)").getValue2());
    // Without brackets, the whole string is the role and the language is null.
    assertEquals(new Pair<>("plain", null), LocaleUtility.parseRoleAndLanguageOfAttributeString("plain"));
    // Brackets that hold only blanks also give a null language.
    assertNull(LocaleUtility.parseRoleAndLanguageOfAttributeString("empty ( )").getValue2());
  }

  @Test
  void acceptsIsoLanguagesAndCountriesOfTwoOrThreeLetters() {
    assertTrue(LocaleUtility.hasISOLanguage(Locale.GERMANY));
    // A three-letter language code passes like a two-letter one, while the unknown "xq" fails.
    assertTrue(LocaleUtility.hasISOLanguage(new Locale("deu")));
    assertFalse(LocaleUtility.hasISOLanguage(new Locale("xq")));
    assertFalse(LocaleUtility.hasISOLanguage(Locale.ROOT));

    // Locale.GERMAN has no country part and still passes, but a null locale fails.
    assertTrue(LocaleUtility.hasISOCountry(Locale.GERMAN));
    assertTrue(LocaleUtility.hasISOCountry(new Locale("de", "DEU")));
    assertFalse(LocaleUtility.hasISOCountry(new Locale("de", "QQ")));
    assertFalse(LocaleUtility.hasISOCountry(null));
  }
}
