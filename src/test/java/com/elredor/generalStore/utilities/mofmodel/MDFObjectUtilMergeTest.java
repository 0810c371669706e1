/*
 * Tests MDFObjectUtil.mergeObjects and mergeReusedObjects, which fold a duplicate element into a
 * survivor and remove the duplicate. A helper creates a named element, optionally with a given
 * UUID, and appends it to a parent's role list. The cases cover what the survivor takes over,
 * which merges are refused with CANCEL or reported as WARNING, and how the children of reuses are
 * matched.
 */
package com.elredor.generalStore.utilities.mofmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.TestModel.TElement;
import vi.mdf.nodsl.modeling.util.TestModel.TSpecialElement;

class MDFObjectUtilMergeTest {

  @BeforeAll
  static void startBundle() {
    RunningBundle.framework();
  }

  @SuppressWarnings("unchecked")
  private static TElement element(TestModel m, MDFObject parent, String role, String uuid, String name) {
    TElement element = m.pkg.create(TElement.class);
    // With a null uuid the element keeps the UUID it was created with.
    if (uuid != null) {
      element.mdfSetUUID(uuid);
    }
    element.setName(name);
    ((List<MDFObject>) parent.mdfGetValue(role)).add(element);
    return element;
  }

  @Test
  void theDuplicatesValuesRelationsAndChildrenGoToTheSurvivor() {
    TestModel m = TestModel.create();
    TElement duplicate = element(m, m.root, "elements", null, "dup");
    duplicate.mdfSetValue("number", 5);
    TElement child = element(m, duplicate, "subElements", null, "child");
    duplicate.getTargets().add(m.a);

    IStatus status = MDFObjectUtil.mergeObjects(m.b, duplicate);

    assertTrue(status.isOK());
    assertTrue(duplicate.mdfIsRemoved());
    // The survivor keeps its own name b but takes number 5 from the duplicate, where its own value
    // was 0.
    assertEquals("b", m.b.getName());
    assertEquals(5, m.b.getNumber());
    // The duplicate's child moves under the survivor.
    assertEquals(List.of(child), m.b.mdfGetValue("subElements"));
    assertEquals(List.of(m.a), m.b.getTargets());
    // a's opposite end sources now names b, so the relation was moved rather than copied.
    assertEquals(List.of(m.b), m.a.mdfGetValue("sources"));
    // The duplicate is gone from root's elements, leaving a and b.
    assertEquals(List.of(m.a, m.b), m.root.getElements());
  }

  @Test
  void mergesOnlyTwoObjectsOfOneTypeThatMayBeDeleted() {
    TestModel m = TestModel.create();
    TSpecialElement special = m.pkg.create(TSpecialElement.class);
    special.mdfSetValue("number", 3);

    // Merging objects of different types, or an object with itself, is refused with CANCEL and
    // changes nothing.
    assertEquals(IStatus.CANCEL, MDFObjectUtil.mergeObjects(m.b, special).getSeverity());
    assertEquals(IStatus.CANCEL, MDFObjectUtil.mergeObjects(m.b, m.b).getSeverity());
    assertFalse(special.mdfIsRemoved());
    assertEquals(0, m.b.getNumber());

    // without the type check the values of the other type are taken over
    assertTrue(MDFObjectUtil.mergeObjects(m.b, special, null, false).isOK());
    assertTrue(special.mdfIsRemoved());
    assertEquals(3, m.b.getNumber());

    // a duplicate that may not change keeps existing; the merge is reported as a warning
    TElement duplicate = element(m, m.root, "elements", null, "dup");
    duplicate.getTargets().add(m.a);
    duplicate.setCheckoutStatus(false);
    m.pkg.setCheckAccess(true);
    IStatus status = MDFObjectUtil.mergeObjects(m.b, duplicate);
    assertEquals(IStatus.WARNING, status.getSeverity());
    assertFalse(duplicate.mdfIsRemoved());
  }

  @Test
  void reusesAreMergedWithTheirCorrespondingChildren() {
    TestModel m = TestModel.create();
    // The UUIDs of survivor and deleted, and of their Y children, differ only in the c1 or c2
    // prefix; the child Z exists only under deleted.
    TElement survivor = element(m, m.root, "elements", "c1.$X~0@B", "s");
    TElement survivorChild = element(m, survivor, "subElements", "c1.Y~0@B", "sy");
    TElement deleted = element(m, m.root, "elements", "c2.$X~0@B", "d");
    TElement deletedChild = element(m, deleted, "subElements", "c2.Y~0@B", "dy");
    deletedChild.mdfSetValue("number", 4);
    TElement deletedOnly = element(m, deleted, "subElements", "c2.Z~0@B", "dz");

    IStatus status = MDFObjectUtil.mergeReusedObjects(survivor, deleted);

    assertTrue(status.isOK());
    assertTrue(deleted.mdfIsRemoved());
    assertTrue(deletedChild.mdfIsRemoved());
    // The matched child's value 4 goes to survivorChild, and deletedChild is removed.
    assertEquals(4, survivorChild.getNumber());
    assertEquals(List.of(survivorChild, deletedOnly), survivor.mdfGetValue("subElements"));
    // The unmatched child is moved under the survivor, not copied.
    assertSame(survivor, deletedOnly.refImmediateComposite());
  }
}
