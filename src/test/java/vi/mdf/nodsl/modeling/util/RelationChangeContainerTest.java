/*
 * Checks RelationChangeContainer, which records ADD and REMOVE changes of relations.
 * getEffectiveChanges nets these changes into a map from source wrapper to a list of
 * ChangedRelation. A change and its inverse cancel out, whether both are recorded from the same
 * side or from opposite ends of the relation, and repeated changes are counted. A predicate passed
 * to the constructor keeps matching relations out of the record. An object replaced under the same
 * UUID merges with its predecessor.
 */
package vi.mdf.nodsl.modeling.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFObjectWrapper;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.util.RelationChangeContainer.ChangeType;

class RelationChangeContainerTest {

  @Test
  void changesOfOneRelationNetOutFromEitherSide() {
    TestModel model = TestModel.create();
    MDFRelationInfo targets = MDFObjectUtil.getMDFRelationInfo(model.a, "targets");
    // sources is the opposite end of targets, so a change on b.sources describes the same link as
    // one on a.targets.
    MDFRelationInfo sources = targets.getOppositeRelationInfo();
    RelationChangeContainer container = new RelationChangeContainer();
    container.createChange(model.a, targets, model.b, ChangeType.ADD);
    // Cancels the ADD of a.targets to b recorded just before, seen from b's side.
    container.createChange(model.b, sources, model.a, ChangeType.REMOVE);
    container.createChange(model.a1, targets, model.b, ChangeType.ADD);
    // Two equal ADDs and the one REMOVE below leave a single ADD of the link between a1 and b.
    container.createChange(model.a1, targets, model.b, ChangeType.ADD);
    container.createChange(model.b, sources, model.a1, ChangeType.REMOVE);

    Map<MDFObjectWrapper, List<ChangedRelation>> effective = container.getEffectiveChanges();

    // Only the a1–b link survives, keyed by b and expressed from b's side through sources.
    assertEquals(1, effective.size());
    ChangedRelation change = effective.get(model.b.wrap()).get(0);
    assertEquals(List.of(model.b.wrap(), sources, model.a1.wrap(), ChangeType.ADD),
        List.of(change.getSource(), change.getRelationInfo(), change.getTarget(), change.getChangeType()));
    // The predicate matches targets, so the change is not recorded at all.
    RelationChangeContainer ignoring = new RelationChangeContainer(r -> r == targets);
    ignoring.createChange(model.a, targets, model.b, ChangeType.ADD);
    assertTrue(ignoring.getChanges().isEmpty());
  }

  @Test
  void changesOfAnArtifactThatWasReplacedUnderTheSameUuidAreMergedIntoTheNewOne() {
    TestModel model = TestModel.create();
    MDFRelationInfo partner = MDFObjectUtil.getMDFRelationInfo(model.a, "partner");
    RelationChangeContainer container = new RelationChangeContainer();
    container.createChange(model.a1, partner, model.b, ChangeType.ADD);
    String uuid = model.a1.getUUID();
    // a1 is deleted after its change is recorded; the replacement takes over its UUID below.
    model.a1.refDelete();
    MDFObject replacement = Reuses.child(model, model.a, "a1");
    replacement.mdfSetUUID(uuid);
    // This REMOVE cancels the ADD recorded for the deleted a1, since both carry the same UUID.
    container.createChange(replacement, partner, model.b, ChangeType.REMOVE);
    container.createChange(replacement, partner, model.a, ChangeType.ADD);

    Map<MDFObjectWrapper, List<ChangedRelation>> effective = container.getEffectiveChanges();

    // The deleted a1 leaves no key of its own; the only key is the replacement, with the single
    // ADD of partner to a.
    assertEquals(List.of(replacement.wrap()), List.copyOf(effective.keySet()));
    assertEquals(model.a.wrap(), effective.get(replacement.wrap()).get(0).getTarget());
    assertEquals(1, effective.get(replacement.wrap()).size());
  }
}
