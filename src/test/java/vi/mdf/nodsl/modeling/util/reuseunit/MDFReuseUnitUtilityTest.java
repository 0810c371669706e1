/*
 * Exercises the static queries of MDFReuseUnitUtility on one small fixed hierarchy. The queries
 * collect core and boundary sets, walk to the root or the main unit of a propagated unit, and find
 * the units that contain an artifact or its parent. They also return lazy iterables, locate
 * artifacts waiting in integrations and follow predecessor traces. i2 is the boundary of both a
 * and s, which makes duplicate handling visible in the iterables.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.boundary;
import static vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RAsset;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RCoreIntegration;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RItem;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RPropagatedAsset;

/**
 * Asset a (core i1, boundary i2) contains asset s (core i3, boundary i2) and the propagated asset p
 * (core i4); asset b (core i5) stands alone. i2 contains i2a.
 */
class MDFReuseUnitUtilityTest {

  private ReuseModel m;

  private RItem i1, i2, i2a, i3, i4, i5;

  private RAsset a, s, b;

  private RPropagatedAsset p;

  @BeforeEach
  void buildModel() {
    m = ReuseModel.create();
    i1 = m.item(m.folder, "i1");
    i2 = m.item(m.folder, "i2");
    i2a = m.item(i2, "i2a");
    i3 = m.item(m.folder, "i3");
    i4 = m.item(m.folder, "i4");
    i5 = m.item(m.folder, "i5");
    a = boundary(core(m.asset(m.project, "a"), i1), i2);
    s = boundary(core(m.asset(a, "s"), i3), i2);
    p = core(m.propagatedAsset(a, "p"), i4);
    b = core(m.asset(m.project, "b"), i5);
  }

  @Test
  void summarizesTheCoreAndBoundaryOfAHierarchy() {
    // The complete core adds the cores of the contained units s and p to a's own, giving i1, i3
    // and i4, and leaves out the boundary i2.
    assertEquals(Set.of(i1, i3, i4), MDFReuseUnitUtility.fetchCompleteCore(a));
    assertEquals(Set.of(i1, i2, i3, i4), MDFReuseUnitUtility.fetchCompleteCoreAndBoundary(a));
    // Including subtrees adds i2a, the child of boundary item i2.
    assertEquals(Set.of(i1, i2, i2a, i3, i4), MDFReuseUnitUtility.fetchCompleteCoreAndBoundaryIncludingSubtrees(a));
    // Without "complete", only s itself counts: its core i3 and its boundary i2.
    assertEquals(Set.of(i3, i2), MDFReuseUnitUtility.fetchCoreAndBoundary(s));

    assertSame(a, MDFReuseUnitUtility.getRootReuseUnit(s));
    // The path starts at s and ends at the root a.
    assertEquals(List.of(s, a), new ArrayList<>(MDFReuseUnitUtility.getPathToRootReuseUnit(s)));
    assertSame(p, MDFReuseUnitUtility.getPropagatedReuseUnit(a));
    assertSame(a, MDFReuseUnitUtility.getMainReuseUnitIfIsPropagated(p));
    // Only s is returned: a itself and the propagated p are excluded.
    assertEquals(Set.of(s), MDFReuseUnitUtility.getNonPropagatedReuseUnits(a));
    assertEquals(Set.of(s, a), MDFReuseUnitUtility.getCompleteReuseUnitHierarchyIncludingParents(s));
    assertEquals(Set.of(s, a, p), MDFReuseUnitUtility.getCompleteReuseUnitHierarchyIncludingParentsWithPropagated(s));
  }

  @Test
  void findsTheReuseUnitsOfArtifactsAndTheirParents() {
    // i2a belongs to no unit directly, but its parent i2 is in the boundary of both a and s.
    assertEquals(Set.of(a, s), MDFReuseUnitUtility.getAllReuseUnitsWhichContainArtifactOrParents(i2a));
    // The same lookup restricted to cores finds nothing, because i2 appears only in boundaries.
    assertTrue(MDFReuseUnitUtility.getAllReuseUnitsWhichContainArtifactOrParentsInCore(i2a).isEmpty());
    // the propagated unit's core counts for its main unit
    assertEquals(Set.of(a), MDFReuseUnitUtility.getAllReuseUnitsWhichContainGivenArtifactInCoreOrCoreOfPropagatedReuseUnit(i4));
    assertTrue(MDFReuseUnitUtility.isPartOfExactReuseUnit(i4, a));
    // p is answered through its main unit a. i2a belongs there through its parent i2 in a's
    // boundary.
    assertTrue(MDFReuseUnitUtility.isPartOfExactReuseUnit(i2a, p));
    assertFalse(MDFReuseUnitUtility.isPartOfExactReuseUnit(i5, a));

    // i1 and i4 share a, i4 through the propagated p. i5 lies only in b and is dropped.
    assertEquals(Set.of(i1, i4), MDFReuseUnitUtility.calculateArtifactsSharingAReuseUnit(List.of(i1, i4, i5)));
    assertFalse(MDFReuseUnitUtility.areSharingAReuseUnit(List.of(i1, i5)));
    assertEquals(Set.of(a), MDFReuseUnitUtility.findSharedReuseUnits(i1, i3));
    // i3 is the core of s, and s lies inside a. i2a reaches both a and s through i2, so both units
    // are shared.
    assertEquals(Set.of(a, s), MDFReuseUnitUtility.findSharedReuseUnits(i3, i2a));
    assertTrue(MDFReuseUnitUtility.findSharedReuseUnits(i1, i5).isEmpty());
  }

  @Test
  void iteratesOverCoreBoundaryAndHierarchy() {
    assertEquals(List.of(i3, i2), list(MDFReuseUnitUtility.getCoreBoundaryIterable(s)));
    assertEquals(List.of(i1, i2, i3, i4),
        list(MDFReuseUnitUtility.getCompleteCoreBoundaryIterableWithoutDuplicates(a)));
    // With duplicates kept, the order is a's core, a's boundary, s's core, s's boundary and p's
    // core, so i2 appears twice. The variant without duplicates above keeps only its first
    // occurrence.
    assertEquals(List.of(i1, i2, i3, i2, i4), list(MDFReuseUnitUtility.getCompleteCoreBoundaryIterable(a, false)));
    assertEquals(List.of(a, s, p), list(MDFReuseUnitUtility.getCompleteReuseUnitHierachyIterable(a)));
    assertEquals(List.of(a, s), list(MDFReuseUnitUtility.getIterableOverAllReuseUnitsThatContainArtifact(i2)));

    // the iterables are lazy: a later change shows in the next iteration
    Iterable<MDFObject> coreBoundary = MDFReuseUnitUtility.getCoreBoundaryIterable(b);
    // The item is added after the iterable was obtained. The next iteration still shows it, after
    // the existing core item i5.
    core(b, i1);
    assertEquals(List.of(i5, i1), list(coreBoundary));
  }

  @Test
  void findsArtifactsToIntegrateAndTheirReuseUnit() {
    RCoreIntegration integration = m.coreIntegration(s);
    // "new" waits in s's core integration, and "below" is its child.
    RItem toIntegrate = m.item(integration, "new");
    RItem below = m.item(toIntegrate, "below");

    // Searching recursively from a reaches s's integration. Only the directly waiting artifact is
    // returned, not its child.
    assertEquals(Set.of(toIntegrate), MDFReuseUnitUtility.fetchCoreAndBoundaryToIntegrateRecursive(a));
    assertTrue(MDFReuseUnitUtility.fetchCoreAndBoundaryToIntegrateRecursive(b).isEmpty());
    // below counts as in an integration through its parent "new".
    assertTrue(MDFReuseUnitUtility.isInIntegration(below));
    assertFalse(MDFReuseUnitUtility.isInIntegration(i1));
    // The unit is found through the integration that holds below's parent.
    assertSame(s, MDFReuseUnitUtility.getReuseUnitContainingArtifactInIntegration(below));
    // For the ordinary artifact i1 the owner resolves to the project, the model's integration
    // owner.
    assertSame(m.project, MDFReuseUnitUtility.getReuseUnitCoreIntegrationOwner(i1));
  }

  @Test
  void followsPredecessorsUntilTheTraceRepeats() {
    RAsset successor = m.asset(m.project, "successor");
    // asset() gives every asset its own Trace object. Only a trace pointing to another asset makes
    // that asset a predecessor, which is why b has none.
    successor.mdfSetValue("trace", b);

    assertTrue(MDFReuseUnitUtility.hasPredecessor(successor));
    assertFalse(MDFReuseUnitUtility.hasPredecessor(b));
    assertEquals(Set.of(b), MDFReuseUnitUtility.getAllPredecessors(successor));

    b.mdfSetValue("trace", successor);
    // successor and b now trace each other. The walk stops when it repeats and includes successor
    // itself.
    assertEquals(Set.of(b, successor), MDFReuseUnitUtility.getAllPredecessors(successor));
  }

  /**
   * Drains the iterable in order. This evaluates the lazy iterables at the moment of the
   * assertion.
   */
  private static <T> List<T> list(Iterable<T> iterable) {
    List<T> list = new ArrayList<>();
    iterable.forEach(list::add);
    return list;
  }
}
