/*
 * Checks that CreatedArtifactsModelChangeVisitor, registered as a delta on the package, keeps the
 * UUIDs of objects created while it is registered, under the UUID they end with.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import aquintos.uuid.UUIDFactory;
import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.TestModel.TElement;

class CreatedArtifactsModelChangeVisitorTest {

  @Test
  void createdArtifactsAreRememberedUnderTheirCurrentUuidEvenWhenDeletedAgain() {
    TestModel model = TestModel.create();
    CreatedArtifactsModelChangeVisitor visitor = new CreatedArtifactsModelChangeVisitor();
    model.pkg.registerDelta("created", visitor, false);

    TElement kept = model.pkg.create(TElement.class);
    TElement deleted = model.pkg.create(TElement.class);
    String deletedUuid = deleted.getUUID();
    // deleted stays in the list under its UUID, even after refDelete.
    deleted.refDelete();
    String newUuid = UUIDFactory.createUUID();
    kept.mdfSetUUID(newUuid);
    // b existed before registration, so its UUID change adds nothing.
    model.b.mdfSetUUID(UUIDFactory.createUUID());
    model.pkg.deregisterDelta("created", false);

    assertEquals(List.of(deletedUuid, newUuid), visitor.getCreatedArtifactsUuids());
  }
}
