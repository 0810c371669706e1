/*
 * Checks ReuseUnitComparator, which compares a reuse unit with a reuse of it whose core holds a
 * reuse of a. It records the inner relations of the core that differ as INNER_REUSE_UNIT entries.
 * Other differences of the diverged reuse, the renamed child and the extra child, are not
 * reported, and neither is a core child that has no counterpart.
 */
package vi.mdf.nodsl.modeling.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;

class ReuseUnitComparatorTest {

  /** A reuse of the unit whose core is the given reuse of a. */
  private static MDFReuseUnit unitReuse(TestModel model, MDFObject aReuse) {
    // The reused unit's core is filled with the given reuse of a.
    MDFObject unitReuse = model.pkg.reuse(model.unit, model.root);
    Reuses.list(unitReuse, "core").add(aReuse);
    return (MDFReuseUnit) unitReuse;
  }

  @Test
  void checkFindsInnerRelationsOfTheCoreThatDiffer() {
    TestModel model = TestModel.create();
    MDFReuseUnit reference = unitReuse(model, Reuses.divergedReuse(model));

    ReuseInconsistentInformation info = new ReuseInconsistentInformation();
    new ReuseUnitComparator().check((MDFReuseUnit) model.unit, reference, info);

    // Only the partner link is reported, from both of its ends.
    assertEquals(Set.of("a1 INNER_REUSE_UNIT partner", "x INNER_REUSE_UNIT partnerOf"), Reuses.summary(info));
  }

  @Test
  void aCoreChildWithoutCounterpartIsLeftOut() {
    TestModel model = TestModel.create();
    MDFReuseUnit reference = unitReuse(model, model.pkg.reuse(model.a, model.root));
    MDFObject onlyHere = Reuses.child(model, model.a, "y");
    Reuses.child(model, onlyHere, "z");
    // y, with its child z and a partner, exists only in the original core.
    onlyHere.mdfSetValue("partner", model.a1);

    ReuseInconsistentInformation info = new ReuseInconsistentInformation();
    new ReuseUnitComparator().check((MDFReuseUnit) model.unit, reference, info);

    assertTrue(info.isEmpty(), info::getInconsistencyString);
  }
}
