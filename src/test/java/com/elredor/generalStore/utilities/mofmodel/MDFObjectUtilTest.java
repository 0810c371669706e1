/*
 * Exercises MDFObjectUtil's editing operations, each test on a fresh TestModel. The operations
 * covered are copying attributes and relations between objects, containment queries and edits,
 * deletion together with its cleanup of references, cloning part of a model into a new outermost
 * package, and cloning for reuse. The bundle framework is started once for the class. Results are
 * compared as lists where order is asserted and as sets where it is not.
 */
package com.elredor.generalStore.utilities.mofmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elredor.generalStore.utilities.mofmodel.collector.DepthFirstMDFObjectCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.TestModel.Kind;
import vi.mdf.nodsl.modeling.util.TestModel.TElement;

class MDFObjectUtilTest {

  @BeforeAll
  static void startBundle() {
    RunningBundle.framework();
  }

  @Test
  void copiesChangedAttributesAndAllRelations() {
    TestModel m = TestModel.create();
    TElement copy = m.pkg.create(TElement.class);
    // The assertion below expects 7 to remain after copying, so the copy keeps its own number
    // rather than taking a's value of 1.
    copy.mdfSetValue("number", 7);

    MDFObjectUtil.copyAllPossibleAttributes(copy, m.a);
    // With true, every relation is copied: the copy gets a's targets and partner while a keeps its
    // partner, and a's child a1 moves into the copy, leaving a's subElements empty.
    IStatus status = MDFObjectUtil.copyAllPossibleRelations(copy, m.a, true);

    assertEquals("a", copy.getName());
    assertEquals(7, copy.getNumber());
    assertEquals(Kind.COMPLEX, copy.mdfGetValue("kind"));
    assertEquals("first", copy.mdfGetValue("description"));
    assertTrue(status.isOK());
    assertEquals(List.of(m.b), copy.getTargets());
    assertSame(m.b, copy.getPartner());
    assertSame(m.b, m.a.getPartner());
    assertSame(copy, m.a1.refImmediateComposite());
    assertEquals(List.of(), m.a.mdfGetValue("subElements"));
  }

  @Test
  void copiesOnlyRelationsWhoseTargetsTakeMoreSources() {
    TestModel m = TestModel.create();
    TElement copy = m.pkg.create(TElement.class);

    // With false, targets is still copied, but the containment of a1 stays with a.
    MDFObjectUtil.copyAllPossibleRelations(copy, m.a, false);

    assertEquals(List.of(m.b), copy.getTargets());
    assertSame(m.a, m.a1.refImmediateComposite());
  }

  @Test
  void containmentQueriesAndEdits() {
    TestModel m = TestModel.create();
    // The recursive child set covers every level below the root but leaves out the root itself.
    assertEquals(Set.of(m.a, m.a1, m.b, m.unit), MDFObjectUtil.getAllChildrenRecursive(m.root));
    // Parents are listed from the nearest one upward to the root.
    assertEquals(List.of(m.a, m.root), MDFObjectUtil.getAllParentsStableOrder(m.a1));
    assertSame(m.root, MDFObjectUtil.getRootOfModel(m.a1));
    List<MDFObject> collected = new ArrayList<>();
    // Objects that fail the first predicate or match the second are not collected, which leaves a
    // and a1.
    DepthFirstMDFObjectCollector.create(TElement.class::isInstance, o -> o == m.b).collect(m.root, collected);
    assertEquals(Set.of(m.a, m.a1), Set.copyOf(collected));

    TElement c = m.pkg.create(TElement.class);
    // addChild needs the relation info of the target role, which is read here by role name.
    MDFObjectUtil.addChild(m.b, c, MDFObjectUtil.getMDFRelationInfo(m.b, "subElements"));
    assertSame(m.b, c.refImmediateComposite());
    MDFObjectUtil.removeFromParent(c);
    assertNull(c.refImmediateComposite());
    // After removeFromParent the object has no composite and becomes one more root of the package.
    assertEquals(Set.of(m.root, c), m.pkg.getRoots());

    String a1XmiId = m.a1.getXMIID();
    // deleteElement returns the element together with its subtree and unregisters them, so lookups
    // by their XMI ids give null.
    assertEquals(Set.of(m.a, m.a1), Set.copyOf(MDFObjectUtil.deleteElement(m.a)));
    assertTrue(m.a1.mdfIsRemoved());
    assertNull(m.pkg.getElementByXmiId(a1XmiId));
    assertEquals(List.of(m.b), m.root.getElements());
    // Deleting also clears references held by the remaining objects: b loses its source and unit
    // loses its core link.
    assertEquals(List.of(), m.b.mdfGetValue("sources"));
    assertEquals(List.of(), m.unit.mdfGetValue("core"));
  }

  @Test
  void clonesPartialModelIntoEmptyPackage() {
    TestModel m = TestModel.create();
    // The empty target package uses the same metamodel, taken from the bridge's metamodel
    // identifier.
    MDFOutermostPackage target = MDFObjectUtil.createEmptyOutermostPackage(m.pkg.getBridge().getMetamodelIdentifier());

    MDFObjectUtil.clonePartialModel(List.of(m.a), target, null);

    TElement a = (TElement) target.getElementByXmiId(m.a.getXMIID());
    assertNotSame(m.a, a);
    // The clone is a new object that carries the source's UUID and XMI id.
    assertEquals(m.a.getUUID(), a.getUUID());
    assertEquals("a", a.getName());
    assertEquals("first", a.mdfGetValue("description"));
    MDFObject a1 = target.getElementByXmiId(m.a1.getXMIID());
    assertSame(a, a1.refImmediateComposite());
    assertEquals(Set.of(a), target.getRoots());
    // A reference to an object outside the cloned part is not copied; instead, the target package
    // holds a proxy for b's XMI id, and the source model stays unchanged.
    assertEquals(List.of(), a.getTargets());
    assertNotNull(((IInternalMDFOutermostPackage) target).getProxy(m.b.getXMIID()));
    assertEquals(List.of(m.b), m.a.getTargets());
  }

  @Test
  void clonesForReusageCopyingOnlyExternalRelationsWhoseTargetNeedsNoLock() {
    TestModel m = TestModel.create();

    // Only some external relations reach the clone: partner to b is copied, targets is not, and
    // the source keeps its targets.
    TElement clone = (TElement) MDFObjectUtil.cloneForReusageWithFillingOpenAssociationsSet(m.pkg, List.of(m.a), false, true).get(0);

    assertNotSame(m.a, clone);
    assertSame(m.b, clone.getPartner());
    assertEquals(List.of(), clone.getTargets());
    assertEquals(List.of(m.b), m.a.getTargets());
  }
}
