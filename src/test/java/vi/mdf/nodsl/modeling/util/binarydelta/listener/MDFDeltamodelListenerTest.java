/*
 * Checks MDFDeltamodelListener. Registered as a delta on the model's package, it fills an
 * MDFDeltamodel with created, changed and removed objects and with UUID changes. The filled delta
 * is then sent through BinaryDeltas.transfer to a copy made earlier from the whole model. The
 * edits are made between registerDelta and deregisterDelta so that the listener sees them.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vi.mdf.nodsl.modeling.util.binarydelta.BinaryDeltas.transfer;
import static vi.mdf.nodsl.modeling.util.binarydelta.BinaryDeltas.wholeModel;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import aquintos.deltamodel.ObjectData;
import aquintos.uuid.UUIDFactory;
import host.model.OutermostPackage;
import ru.novosoft.mdf.ext.MDFObject;
import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.TestModel.TElement;
import vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltamodel;

class MDFDeltamodelListenerTest {

  @Test
  void recordedChangesCarryOverToACopyOfTheModel() {
    TestModel model = TestModel.create();
    OutermostPackage copy = TestModel.newPackage();
    // The copy is made before the listener is registered, so it holds the state the delta is
    // relative to.
    transfer(wholeModel(model.pkg), model.pkg, copy);
    MDFDeltamodel delta = new MDFDeltamodel();
    model.pkg.registerDelta("delta", new MDFDeltamodelListener(delta), false);

    TElement c = model.pkg.create(TElement.class);
    c.setName("c");
    model.root.getElements().add(c);
    model.b.setName("b2");
    ObjectData a1 = new ObjectData(model.a1.getUUID(), model.a1.getXMIID());
    // a1's identifiers are kept before deletion so that its removal can be looked up in the delta
    // afterwards.
    model.a1.refDelete();
    model.pkg.deregisterDelta("delta", false);

    assertTrue(delta.getUUIDsOfCreatedObjects().contains(c.getUUID()));
    assertTrue(delta.getUUIDsOfChangedObjects().contains(model.b.getUUID()));
    // A removal is recorded as its ObjectData and found again by UUID.
    assertEquals(a1, delta.getObjectDataForRemovedObject(a1.getUuid()));
    transfer(delta, model.pkg, copy);
    MDFObject copyOfC = copy.getElementByUUID(c.getUUID());
    assertEquals("c", copyOfC.mdfGetValue("name"));
    // The new c arrives with its owner relation to root, not as a loose object.
    assertEquals(copy.getElementByUUID(model.root.getUUID()), copyOfC.mdfGetValue("owner"));
    assertEquals("b2", copy.getElementByUUID(model.b.getUUID()).mdfGetValue("name"));
    assertNull(copy.getElementByUUID(a1.getUuid()));
    // Removing a1 in the copy also empties a's subElements.
    assertEquals(List.of(), copy.getElementByUUID(model.a.getUUID()).mdfGetValue("subElements"));
  }

  @Test
  void uuidChangesAreChainedAndReachTheCopy() {
    TestModel model = TestModel.create();
    String object = UUIDFactory.createUUID();
    // b's UUID is changed before the copy is made, so the copy knows b under this first suffixed
    // UUID.
    model.b.mdfSetUUID(object + "~1@main");
    OutermostPackage copy = TestModel.newPackage();
    transfer(wholeModel(model.pkg), model.pkg, copy);
    MDFDeltamodel delta = new MDFDeltamodel();
    model.pkg.registerDelta("delta", new MDFDeltamodelListener(delta), false);

    model.b.mdfSetUUID(object + "~2@main");
    // The two changes in a row collapse into one entry, from the UUID the copy knows to the
    // latest, with nothing for the middle one.
    model.b.mdfSetUUID(object + "~3@main");
    model.pkg.deregisterDelta("delta", false);

    assertEquals(Map.of(object + "~1@main", object + "~3@main"), delta.getChangedUUIDMap());
    transfer(delta, model.pkg, copy);
    // After the transfer the copy finds b under the latest UUID.
    assertEquals("b", copy.getElementByUUID(object + "~3@main").mdfGetValue("name"));
  }
  @Test
  void uuidChangeOfAnObjectCreatedInTheDeltaIsCleanedUp() {
    TestModel model = TestModel.create();
    MDFDeltamodel delta = new MDFDeltamodel();
    model.pkg.registerDelta("delta", new MDFDeltamodelListener(delta), false);
    TElement c = model.pkg.create(TElement.class);
    // c was created while recording, so its UUID change needs no mapping, and cleanupChangedUUIDs
    // removes the entry.
    c.mdfSetUUID(UUIDFactory.createUUID());
    model.pkg.deregisterDelta("delta", false);

    delta.cleanupChangedUUIDs();

    assertEquals(Map.of(), delta.getChangedUUIDMap());
  }
}
