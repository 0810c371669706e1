/*
 * Builds the chain project > a > b > c > p, where only b has a trace to a predecessor. It then
 * checks which reuse unit TopMostReuseUnitWithPredecessorFinder picks, with and without b
 * excluded, and with and without forcing a predecessor. RootReuseUnitFinder is used as the
 * contrast.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Set;

import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RAsset;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RPropagatedAsset;

class TopMostReuseUnitWithPredecessorFinderTest {

  @Test
  void findsTheTopMostUnitWithAPredecessorBelowAnExcludedOne() {
    ReuseModel m = ReuseModel.create();
    RAsset a = m.asset(m.project, "a");
    RAsset b = m.asset(a, "b");
    RAsset c = m.asset(b, "c");
    RPropagatedAsset p = m.propagatedAsset(c, "p");
    b.mdfSetValue("trace", m.asset(m.project, "predecessor"));

    assertSame(b, new TopMostReuseUnitWithPredecessorFinder().getContextDefiningReuseUnit(p));
    // With b excluded the plain call falls back to c itself, while the forcing variant on the next
    // line finds no unit with a predecessor and returns null.
    assertSame(c, new TopMostReuseUnitWithPredecessorFinder(Set.of(b)).getContextDefiningReuseUnit(c));
    assertNull(new TopMostReuseUnitWithPredecessorFinder(Set.of(b)).getContextDefiningReuseUnitForcePredecessor(c));
    assertSame(b, new TopMostReuseUnitWithPredecessorFinder().getContextDefiningReuseUnitForcePredecessor(c));
    // the root finder ignores predecessors
    assertSame(a, new RootReuseUnitFinder().getContextDefiningReuseUnit(c));
  }
}
