/*
 * Checks how MDFObjectUtil finds the reuses of an object after the package's reuse call has copied
 * it into another container. Copies of children made during a reuse also count as reuses of the
 * originals. A boolean argument decides whether the queried object itself appears in the result. A
 * further flag narrows the result to reuses that stand in the same context as the queried object.
 */
package com.elredor.generalStore.utilities.mofmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.TestModel.TElement;

class MDFObjectUtilReuseTest {

  @BeforeAll
  static void startBundle() {
    RunningBundle.framework();
  }

  @SuppressWarnings("unchecked")
  private static MDFObject child(MDFObject parent) {
    // Returns the first entry of subElements; this throws on an empty list, so it is only used
    // where a child is known to exist.
    return ((List<MDFObject>) parent.mdfGetValue("subElements")).get(0);
  }

  @Test
  void theReusesOfAnObjectAreItsCopiesInTheOtherInstancesOfItsContainer() {
    TestModel m = TestModel.create();
    MDFObject reuseOfA = m.pkg.reuse(m.a, m.root);

    // Reusing a marks both a and its child a1 as reused, because the copy includes the subtree; b
    // was not reused.
    assertTrue(MDFObjectUtil.isReUsed(m.a));
    assertTrue(MDFObjectUtil.isReUsed(m.a1));
    assertFalse(MDFObjectUtil.isReUsed(m.b));
    assertEquals(Set.of(m.a, reuseOfA), MDFObjectUtil.getReUsesOfObject(m.a));
    assertEquals(Set.of(child(reuseOfA)), MDFObjectUtil.getReUsesOfObject(m.a1, false));
    assertEquals(Set.of(m.b), MDFObjectUtil.getReUsesOfObject(m.b));
    // An object without any reuse still counts as its own reuse, so excluding the object itself
    // leaves an empty set.
    assertEquals(Set.of(), MDFObjectUtil.getReUsesOfObject(m.b, false));
  }

  @Test
  void reusesInTheSameContextLieInReusesOfTheSameParentType() {
    TestModel m = TestModel.create();
    TElement x = m.pkg.create(TElement.class);
    m.b.mdfSetValue("subElements", List.of(x));
    MDFObject secondX = m.pkg.reuse(x, m.b);
    MDFObject reuseOfB = m.pkg.reuse(m.b, m.root);
    @SuppressWarnings("unchecked")
    List<MDFObject> xsInReuseOfB = (List<MDFObject>) reuseOfB.mdfGetValue("subElements");

    // x stands twice under b (as x and secondX), and reuseOfB copies both, so excluding x leaves
    // three reuses. With the context flag, each of the two maps only to the copy at its own
    // position in reuseOfB.
    assertEquals(Set.of(secondX, xsInReuseOfB.get(0), xsInReuseOfB.get(1)), MDFObjectUtil.getReUsesOfObject(x, false));
    assertEquals(Set.of(xsInReuseOfB.get(0)), MDFObjectUtil.getReUsesOfObject(x, false, true));
    assertEquals(Set.of(xsInReuseOfB.get(1)), MDFObjectUtil.getReUsesOfObject(secondX, false, true));
  }
}
