/*
 * Checks that a registered delta visitor routes a UUID change of a model object to
 * handleChangedUuid with old and new UUID. Other attribute changes, such as a rename, go to the
 * non-ID handler, in the order they happened.
 */
package vi.mdf.nodsl.modeling.util.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import aquintos.core.mm.container.MDFAttributeChange;

import vi.mdf.nodsl.modeling.util.TestModel;

class AbstractIDChangesModelChangeVisistorWithErrorDetectionTest {

  @Test
  void aUuidChangeOfTheModelReachesHandleChangedUuidAndOtherChangesTheirHandler() {
    TestModel model = TestModel.create();
    List<String> seen = new ArrayList<>();
    AbstractIDChangesModelChangeVisistorWithErrorDetection<Object> visitor =
        new AbstractIDChangesModelChangeVisistorWithErrorDetection<>() {
          @Override
          protected void handleChangedUuid(String oldUuid, String newUuid) {
            seen.add(oldUuid + "->" + newUuid);
          }

          @Override
          protected void handleNonIDAttributeChangeWithErrorDetection(Object trigger,
              MDFAttributeChange<Object> change) {
            seen.add(change.getAttributeName() + "=" + change._newValue);
          }
        };
    // Registering the visitor on the package is what makes later changes reach its handlers.
    model.pkg.registerDelta("ids", visitor, false);

    String oldUuid = model.b.getUUID();
    model.b.mdfSetValue("name", "renamed");
    model.b.mdfSetUUID("new-uuid");

    // The rename comes first as an attribute change and the UUID change follows as an "old->new"
    // pair.
    assertEquals(List.of("name=renamed", oldUuid + "->new-uuid"), seen);
  }
}
