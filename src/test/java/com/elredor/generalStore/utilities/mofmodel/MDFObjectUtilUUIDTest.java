/*
 * Checks the UUID and versioning operations of MDFObjectUtil: renewing UUIDs with or without
 * revision and branch, creating the initial revision and branch of an object, and deciding whether
 * its branch may be renamed. UUIDs are composed strings, and their object part is read back with
 * ComposedUUIDParser while revision and branch come from the object's getters. Reuses matter
 * throughout: renewed UUIDs must keep an object linked to its reuses, and the rename check takes
 * every reuse into account.
 */
package com.elredor.generalStore.utilities.mofmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aquintos.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GMDObject;

import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;

import host.model.ModelObject;

import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.TestModel.TElement;

class MDFObjectUtilUUIDTest {

  @BeforeAll
  static void startBundle() {
    RunningBundle.framework();
  }

  @SuppressWarnings("unchecked")
  private static MDFObject child(MDFObject parent) {
    // First entry of subElements, used to reach the copy of a1 inside a reuse.
    return ((List<MDFObject>) parent.mdfGetValue("subElements")).get(0);
  }

  /** The model with a reused at root level, a and a1 in revision 2 of branch BR (named "main"). */
  private static TestModel reusedModel() {
    TestModel m = TestModel.create();
    // The branch id BR gets its name registered before any UUID refers to it, so getBranchName can
    // resolve it later.
    m.pkg.addBranchUuid2Name("BR", "main");
    m.a.mdfSetUUID("A~2@BR");
    m.a1.mdfSetUUID("A1~2@BR");
    return m;
  }

  @Test
  void newUUIDsKeepTheReusesTogetherAndDropTheVersion() {
    TestModel m = reusedModel();
    MDFObject reuseOfA = m.pkg.reuse(m.a, m.root);
    String oldA = m.a.getUUID();
    String oldA1 = m.a1.getUUID();

    // With true, a and a1 get new object parts, their old UUIDs stop resolving, the new ones
    // resolve, and revision and branch are cleared.
    MDFObjectUtil.createNewUUIDs(m.pkg, true);

    assertNull(m.pkg.getElementByUUID(oldA));
    assertNull(m.pkg.getElementByUUID(oldA1));
    assertSame(m.a1, m.pkg.getElementByUUID(m.a1.getUUID()));
    assertNotEquals("A", ComposedUUIDParser.extractObjectUUID(m.a.getUUID()));
    assertNull(m.a.mdfGetRevision());
    assertNull(m.a1.mdfGetBranch());
    // The reuse is still found from the renamed object, so the reuse links survive the renewal.
    assertEquals(Set.of(m.a, reuseOfA), MDFObjectUtil.getReUsesOfObject(m.a));
    assertEquals(Set.of(child(reuseOfA)), MDFObjectUtil.getReUsesOfObject(m.a1, false));
  }

  @Test
  void newUUIDsMayStartAVersionOrKeepTheRevision() {
    TestModel m = reusedModel();
    m.pkg.reuse(m.a, m.root);
    String b = m.b.getUUID();
    // Only objects in the listed container types are renewed, so b keeps its UUID. With true, a
    // and a1 start at revision 0 on one new branch id that they share.
    MDFObjectUtil.createNewUUIDsForGivenContainerTypesWithBranchAndRevision(m.pkg,
        List.of(m.a.mdfGetMDFContainer().mdfGetContainerType()), true);
    assertEquals("0", m.a.mdfGetRevision());
    assertEquals("0", m.a1.mdfGetRevision());
    assertNotEquals("BR", m.a.mdfGetBranch());
    assertEquals(m.a.mdfGetBranch(), m.a1.mdfGetBranch());
    assertEquals(b, m.b.getUUID());

    TestModel n = reusedModel();
    MDFObject reuseOfA = n.pkg.reuse(n.a, n.root);
    // Keeping the revision leaves a1 at revision 2 and moves it to a new branch id that still maps
    // to the name main. The copy of a1 in the reuse gets the same new object part, so the reuse
    // stays linked.
    MDFObjectUtil.createNewUUIDsKeepingRevision(n.pkg);
    assertEquals("2", n.a1.mdfGetRevision());
    assertNotEquals("BR", n.a.mdfGetBranch());
    assertEquals("main", n.pkg.getBranchName(n.a.mdfGetBranch()));
    String a1 = ComposedUUIDParser.extractObjectUUID(n.a1.getUUID());
    assertNotEquals("A1", a1);
    assertEquals(a1, ComposedUUIDParser.extractObjectUUID(child(reuseOfA).getUUID()));
    assertTrue(n.a.isReuseOf(reuseOfA));
  }

  @Test
  void aContainerRootGetsItsInitialRevisionAndANamedBranch() {
    TestModel m = TestModel.create();
    MDFObject reuseOfA = m.pkg.reuse(m.a, m.root);

    // The first call sets revision 0 on a and on its child but not on the reuse; the branch id is
    // the object part of a's UUID, and the branch is named after a.
    assertTrue(MDFObjectUtil.createInitialRevisionAndVariant(m.a).isOK());
    assertEquals("0", m.a.mdfGetRevision());
    assertEquals("0", m.a1.mdfGetRevision());
    assertNull(reuseOfA.mdfGetRevision());
    assertEquals(ComposedUUIDParser.extractObjectUUID(m.a.getUUID()), m.a.mdfGetBranch());
    assertEquals("a", m.pkg.getBranchName(m.a.mdfGetBranch()));
    // A second call on a gives WARNING, and the call on b gives CANCEL.
    assertEquals(IStatus.WARNING, MDFObjectUtil.createInitialRevisionAndVariant(m.a).getSeverity());
    assertEquals(IStatus.CANCEL, MDFObjectUtil.createInitialRevisionAndVariant(m.b).getSeverity());

    // a new artifact without a name of its own takes its parent's branch name
    TElement unnamed = m.pkg.create(TElement.class);
    m.a.mdfSetValue("subElements", List.of(m.a1, unnamed));
    m.pkg.reuse(unnamed, m.a);
    assertTrue(MDFObjectUtil.createInitialRevisionAndVariant(unnamed).isOK());
    assertEquals("a", m.pkg.getBranchName(unnamed.mdfGetBranch()));
  }

  @Test
  void onlyANewOrNewlyCheckedOutFirstRevisionMayRenameItsBranch() {
    TestModel m = TestModel.create();
    // UUIDs in the composed form, where revision 0 allows the rename and revision 1 refuses it.
    m.a.mdfSetUUID("$A~0@BR");
    assertTrue(MDFObjectUtil.isRenameOfBranchAllowed(m.a));
    m.b.mdfSetUUID("$B~1@BR");
    assertFalse(MDFObjectUtil.isRenameOfBranchAllowed(m.b));

    ((GMDObject) m.a).setObjectStatusFlags(ModelObject.CHECKED_OUT);
    // Setting the checked-out flag still allows the rename; setting the database checkout status
    // as well refuses it.
    assertTrue(MDFObjectUtil.isRenameOfBranchAllowed(m.a));
    ((GMDObject) m.a).setDBCheckoutStatus(true);
    assertFalse(MDFObjectUtil.isRenameOfBranchAllowed(m.a));

    // every reuse must allow it
    m.b.mdfSetUUID("$B~0@BR");
    MDFObject reuseOfB = m.pkg.reuse(m.b, m.root);
    assertTrue(MDFObjectUtil.isRenameOfBranchAllowed(m.b));
    ((GMDObject) reuseOfB).setRecreatedLocallyStatus(true);
    // Setting the recreated-locally status on the reuse alone is enough to refuse the rename for
    // b.
    assertFalse(MDFObjectUtil.isRenameOfBranchAllowed(m.b));
  }
}
