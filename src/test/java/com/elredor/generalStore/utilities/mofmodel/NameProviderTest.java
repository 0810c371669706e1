/*
 * Checks that, with no NameProvider for an object, MDFObjectUtil reads and writes its name through
 * the model, so a name set through the utility is seen by both getName and getElementName.
 */
package com.elredor.generalStore.utilities.mofmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.util.TestModel;

class NameProviderTest {

  @Test
  void withoutANameProviderElementNamesGoThroughTheModelBridge() {
    TestModel model = TestModel.create();
    assertNull(NameProvider.getNameProvider(model.a));
    assertEquals("a", MDFObjectUtil.getElementName(model.a));
    MDFObjectUtil.setElementName(model.a, "renamed");
    assertEquals("renamed", model.a.getName());
    assertEquals("renamed", MDFObjectUtil.getElementName(model.a));
  }
}
