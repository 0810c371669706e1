/*
 * Tests how MDFObjectUtil copies external relations from a source element to a fresh copy; the
 * bundle framework is started once. The cases cover which relations are copied and which are left
 * out, and how single-valued ends that are already set on the copy or held by other objects are
 * treated. They also show that a conflict handler's refusal ends the copy, and that relations of a
 * copy that may not be changed come back as warnings carrying that copy.
 */
package com.elredor.generalStore.utilities.mofmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.TestModel.TElement;
import vi.status.nodsl.base.IResultStatus;

class ExternalRelationCopierTest {

  @BeforeAll
  static void startBundle() {
    RunningBundle.framework();
  }

  @Test
  void copiesTheExternalRelationsButNotThoseIntoTheSourcesSubtree() {
    TestModel m = TestModel.create();
    // a1 is a sub-element of a, so this relation points into the source's own subtree and must not
    // reach the copy.
    m.a.getTargets().add(m.a1);
    TElement copy = m.pkg.create(TElement.class);

    IStatus status = MDFObjectUtil.copyAllExternalRelationsWithDisabledReuseSync(copy, m.a, false, true);

    assertTrue(status.isOK());
    // Only b, the target outside the subtree, is copied; a1 stays only on the original.
    assertEquals(List.of(m.b), copy.getTargets());
    assertSame(m.b, copy.getPartner());
    // The copy joins a in the unit's core list, so relations held by other objects are copied as
    // well.
    assertEquals(List.of(m.a, copy), m.unit.mdfGetValue("core"));
    // The source's own relations are left as they were, with a1 appended after b.
    assertEquals(List.of(m.b, m.a1), m.a.getTargets());
    assertSame(m.b, m.a.getPartner());
    // The copy gets no sub-elements of its own.
    assertEquals(List.of(), copy.mdfGetValue("subElements"));
  }

  @Test
  void singleValuedEndsAreKeptUnlessAllowed() {
    TestModel m = TestModel.create();
    TElement other = m.pkg.create(TElement.class);
    TElement copy = m.pkg.create(TElement.class);
    copy.mdfSetValue("partner", other);

    // the target's to-one relation is not overwritten
    MDFObjectUtil.copyAllExternalRelationsWithDisabledReuseSync(copy, m.a, false, false);
    assertSame(other, copy.getPartner());

    // b.partnerOf holds a, whose partner can be only one: copied only when all relations are
    TElement copyOfB = m.pkg.create(TElement.class);
    MDFObjectUtil.copyAllExternalRelationsWithDisabledReuseSync(copyOfB, m.b, false, false);
    assertEquals(List.of(), copyOfB.mdfGetValue("partnerOf"));
    // With the third argument set to true the relation is copied, and because a can have only one
    // partner, a now points to copyOfB instead of b.
    MDFObjectUtil.copyAllExternalRelationsWithDisabledReuseSync(copyOfB, m.b, true, false);
    assertEquals(List.of(m.a), copyOfB.mdfGetValue("partnerOf"));
    assertSame(copyOfB, m.a.getPartner());
  }

  @Test
  void aConflictHandlersRefusalStopsTheCopy() {
    TestModel m = TestModel.create();
    TElement other = m.pkg.create(TElement.class);
    other.setName("x");
    TElement copy = m.pkg.create(TElement.class);
    copy.mdfSetValue("partner", other);
    // Collects the relation name and the names of the oldTarget and oldOwner arguments for each
    // to-one conflict that reaches the handler.
    List<String> reported = new ArrayList<>();
    IStatus refused = new Status(IStatus.CANCEL, "test", "refused");
    IRelationConflictHandler handler = new IRelationConflictHandler() {

      @Override
      public IStatus handleConflictAtTo1Relation(MDFObject owner, String relationName, MDFObject oldTarget,
          MDFObject newTarget, MDFObject oldOwner, MDFObject newOwner) {
        reported.add(relationName + ":" + MDFObjectUtil.getElementName(oldTarget) + "/" + MDFObjectUtil.getElementName(oldOwner));
        return refused;
      }

      @Override
      public IStatus handleOverwriteConflictAtToManyTypeOfRelation(MDFObject owner, String relationName,
          Collection<MDFObject> oldTargets, MDFObject newOwner, Collection<MDFObject> newTargets) {
        return Status.OK_STATUS;
      }

      @Override
      public IStatus checkToManyRelation(MDFObject owner, String relationName, Collection<MDFObject> oldTargets,
          MDFObject newOwner, Collection<MDFObject> newTargets) {
        return Status.OK_STATUS;
      }
    };

    IStatus status = MDFObjectUtil.copyExternalRelationsWithDisabledReuseSync(copy, m.a, m.a,
        new ExternalRelationCopierConfiguration(null, false, false), handler);

    // The handler's status is returned unchanged rather than wrapped.
    assertSame(refused, status);
    // The handler was called once, for partner, with b as oldTarget and x as oldOwner.
    assertEquals(List.of("partner:b/x"), reported);
    // relations before the refused one stay copied, those after it are not copied
    assertEquals(List.of(m.b), copy.getTargets());
    assertSame(other, copy.getPartner());
    // core was not extended with the copy, so in the copy order that relation comes after partner.
    assertEquals(List.of(m.a), m.unit.mdfGetValue("core"));
  }

  @Test
  void relationsOfAProtectedTargetAreReportedAsWarning() {
    TestModel m = TestModel.create();
    TElement copy = m.pkg.create(TElement.class);
    // The copy is marked as not checked out and access checks are switched on, so the copy may not
    // be changed.
    copy.setCheckoutStatus(false);
    m.pkg.setCheckAccess(true);

    IStatus status = MDFObjectUtil.copyAllExternalRelationsWithDisabledReuseSync(copy, m.a, true, true);

    assertEquals(IStatus.WARNING, status.getSeverity());
    assertTrue(status.getChildren().length > 0);
    for (IStatus child : status.getChildren()) {
      // Each child status is an IResultStatus whose result is the copy that blocked the change.
      assertSame(copy, ((IResultStatus<?>) child).getResult());
    }
    // Nothing reaches the copy, neither targets nor partner.
    assertEquals(List.of(), copy.getTargets());
    assertNull(copy.getPartner());
  }
}
