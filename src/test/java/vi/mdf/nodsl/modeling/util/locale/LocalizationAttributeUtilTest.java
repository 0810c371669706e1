/*
 * Checks LocalizationAttributeUtil. A language tag is appended to an attribute name after an
 * underscore. It is cut off again only when it matches the locale the supplier gives. For the
 * element a of the shared TestModel, "description" is its only localized attribute, and its
 * languages are English and German.
 */
package vi.mdf.nodsl.modeling.util.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.impl.MDFAttributeInfo;
import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.TestModel;

class LocalizationAttributeUtilTest {

  @BeforeAll
  static void startBundle() {
    RunningBundle.framework();
  }

  @Test
  void languageTagIsAddedToAndRemovedFromAttributeNames() {
    // Locale.US is written as its language tag, giving "desc_en-US".
    String localized = LocalizationAttributeUtil.addLanguageTagFromString("desc", Locale.US);
    assertEquals("desc_en-US", localized);
    assertEquals("desc", LocalizationAttributeUtil.removeLanguageTagFromString(localized, () -> Locale.US));
    // A German supplier does not match the "_en-US" suffix, so the name comes back unchanged.
    assertEquals("desc_en-US", LocalizationAttributeUtil.removeLanguageTagFromString(localized, () -> Locale.GERMAN));
    // Only the trailing tag is cut, so the "_de" inside "max_de_value_de" stays.
    assertEquals("max_de_value", LocalizationAttributeUtil.removeLanguageTagFromString("max_de_value_de", () -> Locale.GERMAN));
    // no language: the name stays as it is
    assertEquals("desc", LocalizationAttributeUtil.addLanguageTagFromString("desc", () -> null));
    // A null supplier leaves the localized name as given.
    assertEquals(localized, LocalizationAttributeUtil.removeLanguageTagFromString(localized, null));
  }

  @Test
  void findsTheLocalizedAttributesAndLanguagesOfAnArtifact() {
    TestModel model = TestModel.create();
    assertEquals(List.of("description"),
        LocalizationAttributeUtil.getLocalizedAttributesOfArtefact(model.a).stream().map(MDFAttributeInfo::getName).toList());
    assertTrue(LocalizationAttributeUtil.isAttributeLocalized(model.a, "description"));
    // A known attribute that is not localized gives false, and so does an unknown name.
    assertFalse(LocalizationAttributeUtil.isAttributeLocalized(model.a, "name"));
    assertFalse(LocalizationAttributeUtil.isAttributeLocalized(model.a, "unknown"));
    // The languages come back in order, English before German.
    assertEquals(List.of(Locale.ENGLISH, Locale.GERMAN), LocalizationAttributeUtil.getAllLocalizationLanguages(model.a));
  }
}
