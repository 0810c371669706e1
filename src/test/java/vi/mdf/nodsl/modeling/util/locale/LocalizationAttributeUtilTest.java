package vi.mdf.nodsl.modeling.util.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.util.RunningBundle;

class LocalizationAttributeUtilTest {

  @BeforeAll
  static void startBundle() {
    RunningBundle.framework();
  }

  @Test
  void languageTagIsAddedToAndRemovedFromAttributeNames() {
    String localized = LocalizationAttributeUtil.addLanguageTagFromString("desc", Locale.US);
    assertEquals("desc_en-US", localized);
    assertEquals("desc", LocalizationAttributeUtil.removeLanguageTagFromString(localized, () -> Locale.US));
    assertEquals("desc_en-US", LocalizationAttributeUtil.removeLanguageTagFromString(localized, () -> Locale.GERMAN));
    // no language: the name stays as it is
    assertEquals("desc", LocalizationAttributeUtil.addLanguageTagFromString("desc", () -> null));
    assertEquals(localized, LocalizationAttributeUtil.removeLanguageTagFromString(localized, null));
  }
}
