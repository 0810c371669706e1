/*
 * Checks that ReuseUnitHelper replaces a core artifact of a reuse unit with the revision delivered
 * in a temporary package. The model is copied to temp, and the copy of a gets a new name, no owner
 * and the ~2 revision of its UUID. The helper writes the changes into a delta, which is then
 * transferred back into the model so the result can be checked there.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vi.mdf.nodsl.modeling.util.binarydelta.BinaryDeltas.transfer;
import static vi.mdf.nodsl.modeling.util.binarydelta.BinaryDeltas.wholeModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;

import aquintos.uuid.UUIDFactory;
import host.model.OutermostPackage;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltamodel;

class ReuseUnitHelperTest {

  @Test
  void coreArtifactOfTheTargetUnitIsReplacedByItsDeliveredRevision() {
    TestModel model = TestModel.create();
    // Every UUID is made to end in ~1, so the delivered revision can be derived by swapping the
    // suffix; the values are copied first because setting a UUID can change the map being
    // iterated.
    for (MDFObject object : List.copyOf(model.pkg.getUUID2MDFObject().values())) {
      object.mdfSetUUID(UUIDFactory.createUUID() + "~1");
    }
    String firstRevision = model.a.getUUID();
    OutermostPackage temp = TestModel.newPackage();
    transfer(wholeModel(model.pkg), model.pkg, temp);
    MDFObject delivered = temp.getElementByXmiId(model.a.getXMIID());
    delivered.mdfSetValue("name", "a2");
    // The delivered copy is detached so the test can show that a keeps its owner in the model.
    delivered.mdfSetValue("owner", null);
    delivered.mdfSetUUID(firstRevision.replace("~1", "~2"));
    MDFReuseUnit unit = (MDFReuseUnit) model.unit;
    MDFReuseUnit deliveredUnit = (MDFReuseUnit) temp.getElementByXmiId(unit.getXMIID());
    MDFDeltamodel delta = new MDFDeltamodel();
    Set<String> tempRoots = temp.getRoots().stream().map(MDFObject::getXMIID).collect(Collectors.toSet());

    IStatus status = new ReuseUnitHelper(new MDFDeltaModelReplaceTransformation(model.pkg), new NoReuseUnitService())
        .handleReuseUnitTree(unit, deliveredUnit, delta, OpenAssociationCalculator.calculateOpenAssociations(unit),
            new HashMap<>(), true, false, new TempModelArtifactMappingErrorInfo(delivered.getXMIID(), tempRoots));
    // The delta is applied only after the helper has finished, moving the changes from temp into
    // model.pkg.
    transfer(delta, temp, model.pkg);

    assertTrue(status.isOK(), status.toString());
    // The delta records exactly one UUID change, from revision ~1 of a to the delivered ~2.
    assertEquals(Map.of(firstRevision, delivered.getUUID()), delta.getChangedUUIDMap());
    // Name and UUID come from the delivered revision, while owner, targets and core membership
    // below stay as they were in the model.
    assertEquals("a2", model.a.getName());
    assertEquals(delivered.getUUID(), model.a.getUUID());
    assertEquals(model.root, model.a.mdfGetValue("owner"));
    assertEquals(List.of(model.b), model.a.getTargets());
    assertEquals(List.of(model.a), model.unit.mdfGetValue("core"));
  }
}
