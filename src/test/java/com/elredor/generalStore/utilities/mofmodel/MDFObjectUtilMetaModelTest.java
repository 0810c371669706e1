/*
 * Checks the metamodel queries of MDFObjectUtil against the TestModel fixture: the type hierarchy,
 * attributes across the hierarchy, child, parent and reference roles, association ends and their
 * opposites, enumerations, tags, namespaces and meta-object lookups. The bundle framework is
 * started once through RunningBundle before any test runs. Each test builds its own fresh
 * TestModel, so no model state carries over between tests. Where the order of a result does not
 * matter, it is compared as a Set.
 */
package com.elredor.generalStore.utilities.mofmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFTag;

import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.TestModel.TElement;
import vi.mdf.nodsl.modeling.util.TestModel.TSpecialElement;

class MDFObjectUtilMetaModelTest {

  @BeforeAll
  static void startBundle() {
    RunningBundle.framework();
  }

  /**
   * Reduces model elements to their names as a set, so role assertions ignore order; two elements
   * with the same name collapse to one entry.
   */
  private static Set<String> names(java.util.Collection<? extends ModelElement> elements) {
    return elements.stream().map(ModelElement::getName).collect(Collectors.toSet());
  }

  @Test
  void describesTheMetaclassesWithTheirInheritedFeaturesAndRoles() {
    TestModel m = TestModel.create();
    MDFObject special = m.pkg.create(TSpecialElement.class);
    // The metaclass of the special instance and that of m.a (held as element) are compared below
    // to check inheritance in both directions.
    MofClass specialClass = MDFObjectUtil.getTypeClass(special);
    MofClass element = MDFObjectUtil.getTypeClass(m.a);

    // Both getAllTypes and getAllSubTypes include the class they start from, so the supertype walk
    // from special and the subtype walk from element give the same two-element set.
    assertEquals(Set.of(specialClass, element), Set.copyOf(MDFObjectUtil.getAllTypes(special)));
    assertEquals(Set.of(specialClass, element), Set.copyOf(MDFObjectUtil.getAllSubTypes(element)));
    // getConcreteSubTypes maps the given interface types to every concrete type at or below them
    // in the package, the given type included.
    assertEquals(Set.of(TElement.class, TSpecialElement.class), Set.copyOf(MDFObjectUtil.getConcreteSubTypes(List.of(TElement.class), m.pkg)));
    // isSubtypeOf accepts either a metaclass name or another object, and it checks one direction
    // only, so m.a is not a subtype of the special instance.
    assertTrue(MDFObjectUtil.isSubtypeOf(special, "Element"));
    assertFalse(MDFObjectUtil.isSubtypeOf(m.a, special));

    // With the flag true, the result spans the class hierarchy and is expected to hold exactly
    // these five attribute names.
    assertEquals(Set.of("name", "description", "number", "kind", "special"), MDFObjectUtil.getAllAttributes(specialClass, true));
    assertEquals(List.of("subElements"), MDFObjectUtil.getAvailableChildrenRoleNames(specialClass));
    assertEquals(Set.of("owner", "parentElement"), names(MDFObjectUtil.getAvailableParentReferences(specialClass)));
    assertEquals(Set.of("targets", "sources", "partner", "partnerOf", "coreOf"), names(MDFObjectUtil.getAvailableReferenceRoles(specialClass)));
    // Looking up a reference on the subtype returns the very object found on the supertype, so
    // inherited references are shared rather than duplicated per subclass.
    assertSame(MDFObjectUtil.getReferenceByName(element, "targets"), MDFObjectUtil.getReferenceByName(special, "targets"));
    AssociationEnd partner = MDFObjectUtil.getAssociationEnd(special, "partner");
    // getOppositeAssociationEnd goes from one end of an association to the other, from partner to
    // partnerOf.
    assertEquals("partnerOf", MDFObjectUtil.getOppositeAssociationEnd(partner).getName());
    // partner is single-valued, which is why the other tests read it as one object with
    // getPartner.
    assertFalse(MDFObjectUtil.isMultiple(partner.getMultiplicity()));
    // canBeParent is directional: the special instance may go under the root, but the root may not
    // go under it.
    assertTrue(MDFObjectUtil.canBeParent(special, m.root));
    assertFalse(MDFObjectUtil.canBeParent(m.root, special));
  }

  @Test
  void enumsTagsNamespacesAndMetaObjectLookups() {
    TestModel m = TestModel.create();
    // kind counts as enumerated, while number, which holds an int in the other tests, does not.
    assertTrue(MDFObjectUtil.isEnumeratedAttribute(m.a, "kind"));
    assertFalse(MDFObjectUtil.isEnumeratedAttribute(m.a, "number"));
    // The third argument is put first as an extra entry, ahead of the literals SIMPLE and COMPLEX.
    assertEquals(List.of("-", "SIMPLE", "COMPLEX"), MDFObjectUtil.getPossibleEnumerationValuesFromAttributeName(m.a, "kind", "-"));
    // Tags belong to a single association end: core carries the core-aggregation tag, while its
    // opposite end coreOf carries none.
    assertEquals(Set.of(MDFTag.RU_CORE_AGGREGATION), MDFObjectUtil.getMDFTags(MDFObjectUtil.getAssociationEnd(m.unit, "core")));
    assertTrue(MDFObjectUtil.getMDFTags(MDFObjectUtil.getAssociationEnd(m.a, "coreOf")).isEmpty());

    // The namespace URI can be read from an instance or from an interface type plus its package,
    // and both give the same value.
    assertEquals("http://test/testmodel", MDFObjectUtil.getNsURI(m.a));
    assertEquals("http://test/testmodel", MDFObjectUtil.getNsURI(TElement.class, m.pkg));
    // The qualified name prefixes the metaclass name with the package name.
    assertEquals("testmodel.Element", MDFObjectUtil.getQualifiedName(MDFObjectUtil.getTypeClass(m.a), m.pkg));
    // getMetaObject resolves a metaclass by name through the bridge (optionally within a namespace
    // URI) or by interface type; an unknown name yields null, not an exception.
    assertSame(MDFObjectUtil.getTypeClass(m.a), MDFObjectUtil.getMetaObject("Element", m.pkg.getBridge(), "http://test/testmodel"));
    assertSame(MDFObjectUtil.getTypeClass(m.a), MDFObjectUtil.getMetaObject(TElement.class, m.pkg));
    assertNull(MDFObjectUtil.getMetaObject("Nothing", m.pkg.getBridge()));
  }
}
