/*
 * Checks ReuseSyncChecker, which compares reuses with the elements they reuse. It collects the
 * differences as ReuseInconsistentInformation, keyed by the UUID of the original. The tests also
 * cover the JSON round trip of that information through ReuseInconsistentInformationJsonProcessor.
 * checkFullModel covers every reuse in the package, checkChangedReuses starts from one changed
 * element, and checkNewReuse compares a fresh reuse with the reuses found for it.
 * Reuses.divergedReuse supplies the common case of a renamed child, a missing partner and an extra
 * child.
 */
package vi.mdf.nodsl.modeling.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import aquintos.utilities.Pair;

import host.model.ModelObject;
import ru.novosoft.mdf.ext.MDFObject;
import vi.mdf.nodsl.modeling.util.ReuseInconsistentInformation.InconsistencyType;
import vi.mdf.nodsl.modeling.util.ReuseInconsistentInformation.InconsistentInformation;
import vi.mdf.nodsl.modeling.util.ReuseInconsistentInformation.UnavailableArtifactProxy;

class ReuseSyncCheckerTest {

  @Test
  void checkFullModelFindsAChangedReuseAndTheResultSurvivesJson(@TempDir Path dir) throws Exception {
    TestModel model = TestModel.create();
    MDFObject reuse = model.pkg.reuse(model.a, model.root);
    // The reuse's number now differs from a's, the one attribute the check should report.
    reuse.mdfSetValue("number", 2);

    ReuseInconsistentInformation info = new ReuseInconsistentInformation();
    new ReuseSyncChecker().checkFullModel(model.pkg, info, new NullProgressMonitor());
    Path file = dir.resolve("sync.json");
    // The result is written to a file and parsed back; the deserializing processor resolves
    // artifacts against model.pkg.
    ReuseInconsistentInformationJsonProcessor.createProcessorForSerialization().toJsonFile(info, file);
    ReuseInconsistentInformation read = ReuseInconsistentInformationJsonProcessor
        .createProcessorForDeserialization(model.pkg).toReuseInconsistentInformation(Files.readString(file));

    assertEquals(Set.of("a VERSION_ATTRIBUTE number"), Reuses.summary(read));
    InconsistentInformation attribute = read.getInconsistencies().get(model.a.getUUID()).iterator().next();
    // The reference names the reuse by its XMI ID, while the entry is keyed by the original a.
    assertEquals(reuse.getXMIID(), attribute.getReference().getXmiid());
    // New value 1 comes from a, and reference value 2 from its reuse.
    assertEquals(List.of(1, 2), List.of(attribute.getNewValue(), attribute.getReferenceValue()));
  }

  @Test
  void theWholeReusedTreeIsComparedForAttributesChildrenAndInnerRelations() {
    TestModel model = TestModel.create();
    Reuses.divergedReuse(model);

    ReuseInconsistentInformation full = new ReuseInconsistentInformation();
    new ReuseSyncChecker().checkFullModel(model.pkg, full, new NullProgressMonitor());
    // COMPOSITE subElements is the extra child in the reuse; the partner difference is reported
    // from both ends, a1.partner and x.partnerOf.
    assertEquals(Set.of("a COMPOSITE subElements", "a1 VERSION_ATTRIBUTE name", "a1 INNER partner",
        "x INNER partnerOf"), Reuses.summary(full));

    ReuseInconsistentInformation changed = new ReuseInconsistentInformation();
    // Starting from a1 limits the result to a1's own differences, so the composite one of a and
    // x's partnerOf are not reported.
    new ReuseSyncChecker().checkChangedReuses(changed, model.a1, new NullProgressMonitor());
    assertEquals(Set.of("a1 VERSION_ATTRIBUTE name", "a1 INNER partner"), Reuses.summary(changed));

    NullProgressMonitor cancelled = new NullProgressMonitor();
    // A monitor cancelled in advance makes checkChangedReuses throw OperationCanceledException.
    cancelled.setCanceled(true);
    assertThrows(OperationCanceledException.class,
        () -> new ReuseSyncChecker().checkChangedReuses(new ReuseInconsistentInformation(), model.a1, cancelled));
  }

  @Test
  void aNewReuseIsComparedWithAnOldOneAndItsExtraChildIsReported() {
    TestModel model = TestModel.create();
    MDFObject reuse = Reuses.divergedReuse(model);
    // Clears only the NEW bit in the status flags of a and everything below it, so a's tree no
    // longer counts as new.
    model.a.subtree().forEach(o -> ((GMDObject) o)
        .setObjectStatusFlags(((GMDObject) o).getObjectStatusFlags() & ~ModelObject.NEW));

    ReuseInconsistentInformation info = new ReuseInconsistentInformation();
    new ReuseSyncChecker().checkNewReuse(reuse, info, MDFObjectUtil.getReUsesOfObject(reuse, true), true,
        new NullProgressMonitor());

    // Seen from the new reuse, a's composite difference is reported under two roles, parentElement
    // and child, and a1's differences under changed, the name it has in the reuse.
    assertEquals(Set.of("a COMPOSITE parentElement", "a COMPOSITE child", "changed VERSION_ATTRIBUTE name",
        "changed INNER partner", "x INNER partnerOf"), Reuses.summary(info));
  }

  @Test
  void jsonKeepsListsEnumsMissingArtifactsAndReferences() {
    TestModel model = TestModel.create();
    // An artifact of a second TestModel, outside model.pkg, so the reader cannot resolve it.
    MDFObject foreign = TestModel.create().a;
    ReuseInconsistentInformation info = new ReuseInconsistentInformation();
    // Stored under a's UUID, with a list as new value, an enum as reference value and sequence
    // number 7.
    info.addInconsistentRelationInformation(InconsistencyType.ASSET_CORE, model.a, model.b, "core",
        List.of(model.a1, model.b), TestModel.Kind.COMPLEX, 7L);
    info.addInconsistentAttributeInformation(model.b, model.a, "partner", foreign, null, null);
    // An LRS conflict between a1 and b; it is read back under a1's UUID.
    info.addInconsistentLRSInformation(List.of(model.a1, model.b), null);

    ReuseInconsistentInformation read = ReuseInconsistentInformationJsonProcessor
        .createProcessorForDeserialization(model.pkg).toReuseInconsistentInformation(
            ReuseInconsistentInformationJsonProcessor.createProcessorForSerialization().toJson(info));

    InconsistentInformation core = read.getInconsistencies().get(model.a.getUUID()).iterator().next();
    assertEquals(List.of(model.a1, model.b), core.getNewValue());
    // assertSame shows that the enum is read back as its own constant.
    assertSame(TestModel.Kind.COMPLEX, core.getReferenceValue());
    assertEquals(7L, core.getReference().getSequenceNumber());
    Object missing = read.getInconsistencies().get(model.b.getUUID()).iterator().next().getNewValue();
    // The foreign artifact is read back as an UnavailableArtifactProxy that keeps its XMI ID.
    assertEquals(foreign.getXMIID(), assertInstanceOf(UnavailableArtifactProxy.class, missing).getXmiid());
    InconsistentInformation lrs = read.getInconsistencies().get(model.a1.getUUID()).iterator().next();
    assertEquals(InconsistencyType.LRS_CONFLICT, lrs.getType());
    // References are read back as a set holding both artifacts.
    assertEquals(Set.of(model.a1, model.b), lrs.getReferences());
  }

  @Test
  void aMissingInnerRelationGivesTheTargetTheReuseLacksAsReferenceValue() {
    TestModel model = TestModel.create();
    MDFObject reuse = Reuses.divergedReuse(model);

    ReuseInconsistentInformation info = new ReuseInconsistentInformation();
    new ReuseSyncChecker().checkChangedReuses(info, model.a1, new NullProgressMonitor());

    // Picks the INNER entry among a1's entries, which also include the renamed name.
    InconsistentInformation inner = info.getInconsistencies().get(model.a1.getUUID()).stream()
        .filter(i -> i.getType() == InconsistencyType.INNER).findFirst().orElseThrow();
    assertNull(inner.getNewValue());
    // In the reuse a1 has no partner, so the new value is null; the reference value is the reuse's
    // copy of x, the second of its subElements.
    assertSame(Reuses.list(reuse, "subElements").get(1), inner.getReferenceValue());
  }

  @Test
  void rootsOfAReusedTreeStopAtAnObjectWithoutParent() {
    TestModel model = TestModel.create();
    // The root has no parent, so the search stops at the root itself.
    Pair<MDFObject, MDFObject> roots = ReuseSyncChecker.findRootsOfReusedTree(model.root, model.root);
    assertSame(model.root, roots.getValue1());
  }
}
