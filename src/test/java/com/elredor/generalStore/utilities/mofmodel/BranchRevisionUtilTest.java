/*
 * Tests BranchRevisionUtil.initializeBranchAndRevisionInformation on children of a model element.
 * It checks the revision and branch set on each child and the branch names recorded in the
 * package. A helper creates each child and makes it, together with a1, the parent's sub-elements.
 */
package com.elredor.generalStore.utilities.mofmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.TestModel.TElement;

class BranchRevisionUtilTest {

  private static TElement child(TestModel m, String name, String uuid) {
    TElement child = m.pkg.create(TElement.class);
    child.setName(name);
    child.mdfSetUUID(uuid);
    // The whole sub-element list is replaced, so each call drops the child added before and only
    // the newest child sits under a.
    m.a.mdfSetValue("subElements", List.of(m.a1, child));
    return child;
  }

  @Test
  void aVersionedChildOfABranchGetsABranchOrItsName() {
    TestModel m = TestModel.create();
    m.a.mdfSetUUID("$A~0@BA");

    TElement unversioned = child(m, "c", "$C");
    BranchRevisionUtil.initializeBranchAndRevisionInformation(unversioned, false);
    assertEquals("0", unversioned.mdfGetRevision());
    // From the UUID $C the test expects revision 0 and branch C, and the child's name c is stored
    // as that branch's name.
    assertEquals("C", unversioned.mdfGetBranch());
    assertEquals("c", m.pkg.getBranchName("C"));

    TElement onBranch = child(m, "d", "$D~3@BD");
    BranchRevisionUtil.initializeBranchAndRevisionInformation(onBranch, true);
    // With the flag set to true no branch name is recorded; the second call with false records d
    // for BD.
    assertNull(m.pkg.getBranchName("BD"));
    BranchRevisionUtil.initializeBranchAndRevisionInformation(onBranch, false);
    assertEquals("d", m.pkg.getBranchName("BD"));
    assertEquals("3", onBranch.mdfGetRevision());

    // neither a non-versioned object nor a child of an object without branch gets one
    BranchRevisionUtil.initializeBranchAndRevisionInformation(child(m, "e", "E"), false);
    TElement underB = m.pkg.create(TElement.class);
    underB.mdfSetUUID("$F");
    m.b.mdfSetValue("subElements", List.of(underB));
    BranchRevisionUtil.initializeBranchAndRevisionInformation(underB, false);
    assertNull(underB.mdfGetBranch());
    // Only the two recorded branches appear, so neither e nor underB added an entry.
    assertEquals(Set.of("C", "BD"), m.pkg.getBranchesUuid2NameMap().keySet());
  }
}
