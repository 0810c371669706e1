/*
 * Tests the search for relations that leave a set of subtrees.
 * MDFObjectUtil.findOpenAssociationEnds maps each object under a to the roles that point outside.
 * ExternalRelationsUtil narrows these to the ends that need no lock of their target, and
 * getExternalRelations lists one object's outgoing roles. The test also checks that the searches
 * leave the model and the temporary package unchanged.
 */
package com.elredor.generalStore.utilities.mofmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import aquintos.utilities.collections.IMultiValueMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.TestModel;

class ExternalRelationsUtilTest {

  @BeforeAll
  static void startBundle() {
    RunningBundle.framework();
  }

  @Test
  void findsTheRelationsLeavingTheSubtreesWithoutChangingTheModel() {
    TestModel m = TestModel.create();
    // a1 now points to its own parent a and to b, which lies outside the searched subtree.
    m.a1.getTargets().add(m.a);
    m.a1.getTargets().add(m.b);
    MDFOutermostPackage temporary = MDFObjectUtil.getTemporaryOutermostPackage(m.pkg);

    Map<MDFObject, Set<String>> open = MDFObjectUtil.findOpenAssociationEnds(m.pkg, List.of(m.a), temporary, null);

    // Roles are grouped by the object that holds them; a1 appears only with targets.
    assertEquals(Map.of(m.a, Set.of("targets", "partner", "coreOf"), m.a1, Set.of("targets")), open);
    // of those, only the to-one partner needs no lock of its target
    assertEquals(Map.of(m.a, Set.of("partner")),
        ExternalRelationsUtil.findOpenAssociationEndsAndNoLockNeedingExternalRelations(m.pkg, List.of(m.a), temporary, null).getValue2());
    assertEquals(Set.of("partner"), ExternalRelationsUtil.findOpenAssociationEndsAndNoLockNeedingExternalRelationsAsSet(m.pkg, List.of(m.a), temporary, null));
    // The temporary package used by the search ends with no roots, and the lines below show that
    // no relation was changed.
    assertEquals(Set.of(), temporary.getRoots());
    assertEquals(List.of(m.a, m.b), m.a1.getTargets());
    assertEquals(List.of(m.a), m.unit.mdfGetValue("core"));

    IMultiValueMap<MDFObject, String> external = MDFObjectUtil.getExternalRelations(m.a1);
    assertEquals(Set.of("targets"), Set.copyOf(external.get(m.a1)));
    assertEquals(Set.of(m.a1), external.keySet());
  }
}
