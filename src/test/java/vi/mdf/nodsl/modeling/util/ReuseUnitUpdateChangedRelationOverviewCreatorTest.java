/*
 * Checks ReuseUnitUpdateChangedRelationOverviewCreator, which turns the net relation changes of a
 * RelationChangeContainer into overview rows for a reuse unit. A
 * RelevantParentInCoreBoundaryLocator maps core elements to the parent each row is shown under. A
 * change with neither end in that map yields no row, and a change between two mapped elements is
 * marked internal. The creator can also cap the number of rows, or exclude changes by element
 * class.
 */
package vi.mdf.nodsl.modeling.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import aquintos.mdf.util.ReuseUnitUpdateChangedRelationOverview;
import aquintos.mdf.util.SingleChangedRelationInfo;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;

import vi.mdf.nodsl.modeling.util.RelationChangeContainer.ChangeType;

class ReuseUnitUpdateChangedRelationOverviewCreatorTest {

  /**
   * Renders a row as parent: source.relation->target, then added or removed, then internal for an
   * internal relation change.
   */
  private static String row(SingleChangedRelationInfo row) {
    return row.getDesignatedParent().getArtifact().mdfGetName() + ": " + row.getSource().getArtifact().mdfGetName()
        + "." + row.getRelationInfo().getName() + "->" + row.getTarget().getArtifact().mdfGetName()
        + (row.isAdded() ? " added" : " removed") + (row.isInternalRelationChange() ? " internal" : "");
  }

  @Test
  void theNetRelationChangesTouchingTheCoreAreShownUnderTheirCoreParent() {
    TestModel model = TestModel.create();
    MDFObject outside = Reuses.child(model, model.b, "outside");
    RelationChangeContainer container = new RelationChangeContainer();
    container.createChange(model.a, MDFObjectUtil.getMDFRelationInfo(model.a, "targets"), model.b, ChangeType.ADD);
    container.createChange(model.a1, MDFObjectUtil.getMDFRelationInfo(model.a, "partner"), model.b, ChangeType.REMOVE);
    container.createChange(model.a1, MDFObjectUtil.getMDFRelationInfo(model.a, "targets"), model.a, ChangeType.ADD);
    // outside lies under b, and neither of them is mapped by the locator, so this change yields no
    // row.
    container.createChange(outside, MDFObjectUtil.getMDFRelationInfo(model.a, "targets"), model.b, ChangeType.ADD);
    List<ChangedRelation> changes = new ArrayList<>();
    // Rows are built from the net changes of every source together.
    container.getEffectiveChanges().values().forEach(changes::addAll);
    // a and a1 are both shown under a.
    RelevantParentInCoreBoundaryLocator locator =
        new RelevantParentInCoreBoundaryLocator(Map.of(model.a, model.a, model.a1, model.a));

    ReuseUnitUpdateChangedRelationOverview overview =
        ReuseUnitUpdateChangedRelationOverviewCreator.create((MDFReuseUnit) model.unit, changes, locator, Set.of());

    Set<String> rows = new TreeSet<>();
    overview.getChanges().forEach(r -> rows.add(row(r)));
    // a1.targets->a appears reversed as a.sources->a1 and marked internal, since both ends are
    // mapped; the change from outside is missing.
    assertEquals(Set.of("a: a.targets->b added", "a: a1.partner->b removed", "a: a.sources->a1 added internal"), rows);
    ReuseUnitUpdateChangedRelationOverview limited =
        ReuseUnitUpdateChangedRelationOverviewCreator.create((MDFReuseUnit) model.unit, changes, locator, 2);
    assertEquals(2, limited.getChanges().size());
    assertTrue(limited.isLimitReached());
    // With TElement in the set, no row is left.
    assertTrue(ReuseUnitUpdateChangedRelationOverviewCreator.create((MDFReuseUnit) model.unit, changes, locator,
        Set.of(TestModel.TElement.class)).getChanges().isEmpty());
  }
}
