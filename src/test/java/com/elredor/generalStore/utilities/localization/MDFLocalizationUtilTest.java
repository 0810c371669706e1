/*
 * Tests which attributes and localized strings MDFLocalizationUtil treats as relevant for version
 * control. Name-like attributes of a model element count and description does not; a localized
 * string has an SVN locale only after withSvnLocale.
 */
package com.elredor.generalStore.utilities.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.internal.localization.MDFLocalizedString;
import vi.mdf.nodsl.modeling.util.TestModel;

class MDFLocalizationUtilTest {

  @Test
  void onlyNamesAndSvnLocalesOfSvnStringsCountForVersionControl() {
    TestModel model = TestModel.create();
    assertTrue(MDFLocalizationUtil.isSVNRelevant(model.a, "name"));
    assertTrue(MDFLocalizationUtil.isSVNRelevant(model.a, "nameUniquenessSuffix"));
    assertFalse(MDFLocalizationUtil.isSVNRelevant(model.a, "description"));

    MDFLocalizedString plain = MDFLocalizedString.create(Locale.GERMAN, "Name");
    // After this call plain still has no SVN locale, as the null result from getSVNLocale below
    // confirms, so only the returned string carries GERMAN.
    MDFLocalizedString svn = plain.withSvnLocale(Locale.GERMAN);
    assertTrue(MDFLocalizationUtil.isSVNLocale(svn, Locale.GERMAN));
    assertFalse(MDFLocalizationUtil.isSVNLocale(svn, Locale.ENGLISH));
    assertFalse(MDFLocalizationUtil.isSVNLocale(plain, Locale.GERMAN));
    assertEquals(Locale.GERMAN, MDFLocalizationUtil.getSVNLocale(svn));
    assertNull(MDFLocalizationUtil.getSVNLocale(plain));
  }
}
