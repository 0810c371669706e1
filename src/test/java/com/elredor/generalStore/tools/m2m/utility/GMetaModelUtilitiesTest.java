/*
 * Checks that GMetaModelUtilities resolves metamodel classes, supertypes, attribute names and
 * association roles from a namespace and a class name against the test model's bridge. One test
 * builds the model, takes the bridge and the metaclasses from it, and compares each lookup with
 * what MDFObjectUtil reports directly.
 */
package com.elredor.generalStore.tools.m2m.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.List;
import java.util.Set;

import javax.jmi.model.MofClass;

import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.TestModel.TSpecialElement;

class GMetaModelUtilitiesTest {

  /**
   * Namespace under which the test metamodel's classes are found; a different namespace yields no
   * class, as the null lookup below shows.
   */
  private static final String NS = "http://test/testmodel";

  @Test
  void findsClassesSupertypesAttributesAndRolesByNamespaceAndName() {
    TestModel m = TestModel.create();
    IModelBridge<?, ?, ?, ?> bridge = m.pkg.getBridge();
    // Created only so that its type class can be compared with the result of the name lookup.
    MDFObject special = m.pkg.create(TSpecialElement.class);
    MofClass element = MDFObjectUtil.getTypeClass(m.a);
    GMetaModelUtilities utilities = GMetaModelUtilities.getGM2MMetaModelUtilities();

    MofClass specialClass = utilities.getMofClass(NS, "SpecialElement", bridge);
    assertSame(MDFObjectUtil.getTypeClass(special), specialClass);
    assertNull(utilities.getMofClass("http://other", "SpecialElement", bridge));
    // The supertype set holds the class itself as well as Element.
    assertEquals(Set.of(specialClass, element), utilities.getAllSuperMofClasses(NS, "SpecialElement", bridge));
    assertEquals(Set.of("XMIID", "UUID", "name", "description", "number", "kind", "special"),
        GMetaModelUtilities.getAttributeNames(NS, "SpecialElement", m.pkg));

    // List.copyOf keeps the returned iteration order, so this also fixes the order of the roles,
    // the ones inherited from Element included.
    assertEquals(List.of("owner", "subElements", "parentElement", "targets", "sources", "partner", "partnerOf", "coreOf"),
        List.copyOf(utilities.getRoleNamesForClassifierName(NS, "SpecialElement", bridge)));
    // With a null namespace, an exclusion list and the final flag set to true, the remaining roles
    // come back qualified with their declaring class, as in Element.targets.
    assertEquals(Set.of("Element.targets", "Element.sources"), utilities.getRoleNamesForClassifierName(null, "SpecialElement",
        bridge, List.of("owner", "subElements", "parentElement", "partner", "partnerOf", "coreOf"), true));
    assertSame(MDFObjectUtil.getReferenceByName(element, "targets"),
        utilities.getReferenceForRoleNameAndClassifier(NS, "SpecialElement", "targets", bridge));
  }
}
