/*
 * Checks how ReuseUnitReplaceConflictChecker treats a second reuse unit that shares a core
 * artifact with the unit being replaced. The foreign unit has no origin and starts checked in.
 * NoReuseUnitService would throw if the checker tried any integration or unintegration.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vi.mdf.nodsl.modeling.util.binarydelta.BinaryDeltas.transfer;
import static vi.mdf.nodsl.modeling.util.binarydelta.BinaryDeltas.wholeModel;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.model.OutermostPackage;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.TestModel.TUnit;

class ReuseUnitReplaceConflictCheckerTest {

  @Test
  @SuppressWarnings("unchecked")
  void foreignReuseUnitWithoutOriginSharingAnArtifactOfAnotherVersionIsCheckedOut() {
    TestModel model = TestModel.create();
    MDFReuseUnit foreign = (MDFReuseUnit) model.pkg.create(TUnit.class);
    ((List<MDFObject>) model.root.mdfGetValue("units")).add(foreign);
    ((List<MDFObject>) foreign.mdfGetValue("core")).add(model.a);
    // Checked in first, so a later checkout is visible in the assertions.
    foreign.setCheckoutStatus(false);
    OutermostPackage temp = TestModel.newPackage();
    transfer(wholeModel(model.pkg), model.pkg, temp);
    MDFReuseUnit unit = (MDFReuseUnit) model.unit;
    MDFReuseUnit tempUnit = (MDFReuseUnit) temp.getElementByXmiId(unit.getXMIID());

    // While temp holds the same UUID for a, there is no conflict and the foreign unit stays
    // checked in.
    assertTrue(checker(unit, temp).handleConflicts(tempUnit, unit).isOK());
    assertFalse(foreign.mdfIsCheckedOut());

    // Giving the copy of a in temp a different UUID makes the shared artifact a conflict.
    temp.getElementByXmiId(model.a.getXMIID()).mdfSetUUID(model.a.getUUID() + "~2");
    assertTrue(checker(unit, temp).handleConflicts(tempUnit, unit).isOK());
    // The conflict checks the foreign unit out and leaves a in its core.
    assertTrue(foreign.mdfIsCheckedOut());
    assertTrue(foreign.mdfGetReuseUnitCore().contains(model.a));
  }

  /** A checker for which a reuse unit without origin is checked out instead of unintegrated. */
  private static ReuseUnitReplaceConflictChecker checker(MDFReuseUnit target, OutermostPackage temp) {
    // The predicate is true only for units with an origin reuse unit; foreign has none.
    return new ReuseUnitReplaceConflictChecker(new ReuseUnitReplaceConflictHandler(new NoReuseUnitService(),
        reuseUnit -> reuseUnit.mdfGetOriginReuseUnit() != null, target, temp, new HashSet<>()));
  }
}
