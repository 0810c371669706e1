/*
 * Tests how MDFAccessUtility chooses the locks needed to change a relation, and its write access
 * check. The first test uses the shared test model. The second builds a small metamodel with Type
 * and Instance classes whose type associations carry the TYPE_OF tag, one of them also
 * COMPLEX_TYPE, to show how those tags and the type's checkout status decide between a full and a
 * shared lock on the type.
 */
package com.elredor.generalStore.utilities.mofmodel;

import static com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility.Lock.SOURCE;
import static com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility.Lock.SOURCE_SHARED;
import static com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility.Lock.TARGET;
import static com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility.Lock.TARGET_SHARED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFTag;

import host.model.MetaClass;
import host.model.MetaModel;
import host.model.OutermostPackage;

import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.TestModel;

class MDFAccessUtilityTest {

  @BeforeAll
  static void startBundle() {
    RunningBundle.framework();
  }

  @Test
  void locksFollowTheMultiplicitiesAndContainmentOfTheRelation() {
    TestModel m = TestModel.create();
    // targets between two separate elements needs full locks on both ends.
    assertEquals(EnumSet.of(SOURCE, TARGET), MDFAccessUtility.detectAllNecessaryLocks(m.a, m.b, "targets"));
    // Given only the source and a qualified role name, the lock set holds just the source.
    assertEquals(EnumSet.of(SOURCE), MDFAccessUtility.detectAllNecessaryLocks(m.a, "Element.partner"));
    // a child is added under a shared lock of its parent, and the other way round
    assertEquals(EnumSet.of(SOURCE_SHARED, TARGET), MDFAccessUtility.detectAllNecessaryLocks(m.root, m.a, "elements"));
    assertEquals(EnumSet.of(SOURCE, TARGET_SHARED), MDFAccessUtility.detectAllNecessaryLocks(m.a1, m.a, "parentElement"));
    // removing a relation to a deleted object locks nothing
    assertEquals(EnumSet.noneOf(MDFAccessUtility.Lock.class),
        MDFAccessUtility.detectAllNecessaryLocks(m.a, null, MDFObjectUtil.getMDFRelationInfo(m.a, "targets"), true));
    // An unknown role name makes the call fail with a runtime exception instead of returning an
    // empty set.
    assertThrows(RuntimeException.class, () -> MDFAccessUtility.detectAllNecessaryLocks(m.a, m.b, "unknown"));

    // Matching the shared source lock above, root's elements relation may change under a shared
    // lock; targets may not, and a null relation info yields false.
    assertTrue(MDFAccessUtility.isAllowedToChangeWithSharedLock(m.root, MDFObjectUtil.getMDFRelationInfo(m.root, "elements")));
    assertFalse(MDFAccessUtility.isAllowedToChangeWithSharedLock(m.a, MDFObjectUtil.getMDFRelationInfo(m.a, "targets")));
    assertFalse(MDFAccessUtility.isAllowedToChangeWithSharedLock(m.a, null));

    // b is marked as not checked out and access checks are switched on, while a keeps its checkout
    // state and stays writable.
    m.b.setCheckoutStatus(false);
    m.pkg.setCheckAccess(true);
    assertTrue(MDFAccessUtility.hasWriteAccessCheckWithEnabledAuthority(m.a, "name"));
    assertFalse(MDFAccessUtility.hasWriteAccessCheckWithEnabledAuthority(m.b, "name"));
  }

  @Test
  void typesAreLockedSharedUnlessTheyAreCheckedOutComplexTypes() {
    MetaModel metaModel = new MetaModel("locks", "1.0", null);
    MetaClass type = metaModel.addClass("Type", null, null);
    MetaClass instance = metaModel.addClass("Instance", null, null);
    // Both associations carry the TYPE_OF tag; only the second also has COMPLEX_TYPE.
    metaModel.association(instance, "type", 1, type, "instances", -1).tag(MDFTag.TYPE_OF);
    metaModel.association(instance, "complexType", 1, type, "complexInstances", -1).tag(MDFTag.TYPE_OF, MDFTag.COMPLEX_TYPE);
    // A separate package over this metamodel, so the shared test model plays no part here.
    OutermostPackage pkg = new OutermostPackage(metaModel, "locks-model", false);
    MDFObject theType = pkg.getModelBridge().createMDFObjectByName("Type");
    MDFObject theInstance = pkg.getModelBridge().createMDFObjectByName("Instance");

    // A plain type reference needs only a shared lock on the type.
    assertEquals(EnumSet.of(SOURCE, TARGET_SHARED), MDFAccessUtility.detectAllNecessaryLocks(theInstance, theType, "type"));
    // A complex type that is checked out needs a full lock.
    assertEquals(EnumSet.of(SOURCE, TARGET), MDFAccessUtility.detectAllNecessaryLocks(theInstance, theType, "complexType"));
    assertTrue(MDFAccessUtility.isAllowedToChangeWithSharedLock(theType, MDFObjectUtil.getMDFRelationInfo(theType, "instances")));
    assertFalse(MDFAccessUtility.isAllowedToChangeWithSharedLock(theType, MDFObjectUtil.getMDFRelationInfo(theType, "complexInstances")));

    theType.setCheckoutStatus(false);
    // Once the type is no longer checked out, the complex type reference falls back to a shared
    // lock, and the type's complexInstances may then change under a shared lock.
    assertEquals(EnumSet.of(SOURCE, TARGET_SHARED), MDFAccessUtility.detectAllNecessaryLocks(theInstance, theType, "complexType"));
    assertTrue(MDFAccessUtility.isAllowedToChangeWithSharedLock(theType, MDFObjectUtil.getMDFRelationInfo(theType, "complexInstances")));
  }
}
