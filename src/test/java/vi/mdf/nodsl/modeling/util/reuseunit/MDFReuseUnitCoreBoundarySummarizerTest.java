/*
 * Checks what MDFReuseUnitCoreBoundarySummarizer reports for an asset and its sub-assets. It
 * covers the summarized core and boundary artifacts, the unit and artifact relevant for a given
 * item, and the hierarchy errors when core and boundary assignments cross.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.boundary;
import static vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.core;

import aquintos.utilities.Pair;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RAsset;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RItem;

class MDFReuseUnitCoreBoundarySummarizerTest {

  @Test
  void nestedCoreArtifactsAreSummarizedByTheirTopArtifact() {
    ReuseModel m = ReuseModel.create();
    RItem i1 = m.item(m.folder, "i1");
    RItem i1a = m.item(i1, "i1a");
    RItem i2 = m.item(m.folder, "i2");
    RAsset a = core(m.asset(m.project, "a"), i1);
    // a is core on i1, while s, inside a, is core on i1a below i1 and boundary on i2.
    RAsset s = boundary(core(m.asset(a, "s"), i1a), i2);

    IMDFReuseUnitSummarization summary = MDFReuseUnitCoreBoundarySummarizer.summarizeCoreBoundary(a);

    assertTrue(summary.isOk());
    // i1a is covered by i1, so only i1 stays in the summarized core.
    assertEquals(Set.of(i1), new HashSet<>(summary.getSummarizedCore()));
    assertEquals(Set.of(i2), new HashSet<>(summary.getSummarizedBoundary()));
    // For i1a, the covering artifact i1 and its unit a are relevant, not s.
    assertEquals(new Pair<>(i1, a), summary.getRelevantArtifactAndReuseUnit(i1a));
    // i2 is s's boundary, so s is its relevant unit.
    assertSame(s, summary.getRelevantReuseUnit(i2));
  }

  @Test
  void reportsCoreArtifactsBelowBoundaryOrBelowCoreOfAContainedUnit() {
    ReuseModel m = ReuseModel.create();
    RItem i1 = m.item(m.folder, "i1");
    RItem i1a = m.item(i1, "i1a");
    RItem i2 = m.item(m.folder, "i2");
    RItem i2a = m.item(i2, "i2a");
    RAsset a = core(m.asset(m.project, "a"), i1a);
    // a is core on i1a, while s, inside a, is core on i1, the parent of i1a.
    core(m.asset(a, "s"), i1);
    RAsset c = boundary(m.asset(m.project, "c"), i2);
    RAsset d = core(m.asset(c, "d"), i2a);

    // a's core artifact lies below the core artifact of the unit a contains
    MDFReuseUnitHierarchyError inverted = single(a);
    assertTrue(inverted.isChildInParentRUAndParentInChildRU());
    assertFalse(inverted.isWithinSameReuseUnit());
    // The parent side of the error is a's own core artifact, i1a.
    assertSame(i1a, inverted.getParentReuseUnitWrapper().getArtifact());

    // d's core artifact lies below the boundary artifact of c, which contains d
    MDFReuseUnitHierarchyError belowBoundary = single(c);
    assertFalse(belowBoundary.isChildInParentRUAndParentInChildRU());
    assertSame(i2, belowBoundary.getParentReuseUnitWrapper().getArtifact());
    // The parent wrapper lists c as its only unit.
    assertEquals(List.of(c), belowBoundary.getParentReuseUnitWrapper().getCReuseUnits());

    // a core artifact below a boundary artifact of its own unit
    boundary(d, i2);
    // d now has boundary i2 and core i2a, a child of i2, so c still yields one error, now marked
    // as within one unit.
    assertTrue(single(c).isWithinSameReuseUnit());
  }

  /**
   * Summarizes asset, requires it to be not ok with exactly one hierarchy error, and returns that
   * error.
   */
  private static MDFReuseUnitHierarchyError single(RAsset asset) {
    IMDFReuseUnitSummarization summary = MDFReuseUnitCoreBoundarySummarizer.summarizeCoreBoundary(asset);
    assertFalse(summary.isOk());
    assertEquals(1, summary.getHierarchyErrors().size());
    return summary.getHierarchyErrors().iterator().next();
  }
}
