/*
 * Checks that adapting a model root's UUID flags its composed UUID as a root with revision "0",
 * makes its own object UUID the branch, and adds a context. It also checks that a second
 * adaptation changes nothing.
 */
package vi.mdf.nodsl.modeling.util.uuid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import aquintos.uuid.ComposedUUID;
import vi.mdf.nodsl.modeling.util.TestModel;

class UUIDAdaptionUtilTest {

  @Test
  void theModelRootGetsRevisionBranchRootFlagAndContextOnce() {
    TestModel model = TestModel.create();
    // The object part is captured before adaptation, so the later assertion shows that adaptation
    // keeps it while the other parts change.
    String objectUUID = ComposedUUIDParserMDF.extractObjectUUID(model.root);
    // Precondition: the fresh root is not flagged as a root, so the assertion after adaptUUIDs
    // shows that the call set the flag.
    assertFalse(ComposedUUIDParserMDF.parseComposedUUID(model.root).isRoot());

    UUIDAdaptionUtil.adaptUUIDs(model.root);
    ComposedUUID adapted = ComposedUUIDParserMDF.parseComposedUUID(model.root);
    assertTrue(adapted.isRoot());
    assertEquals(objectUUID, adapted.getObjectUUID());
    assertEquals("0", adapted.getRevision());
    // The root's branch UUID is its own object UUID, and the package names that branch "-".
    assertEquals(objectUUID, adapted.getBranchUUID());
    assertEquals("-", model.pkg.getBranchName(adapted.getBranchUUID()));
    assertNotNull(adapted.getContextUUID());
    // The context read from the parsed UUID and the one extracted directly from the object must
    // agree.
    assertEquals(adapted.getContextUUID(), ComposedUUIDParserMDF.extractContextUUID(model.root));

    // Calling adaptUUIDs again must leave the UUID unchanged. The package index must still resolve
    // the UUID to the root, so the UUID lookup follows the adapted value.
    String once = model.root.getUUID();
    UUIDAdaptionUtil.adaptUUIDs(model.root);
    assertEquals(once, model.root.getUUID());
    assertEquals(model.root, model.pkg.getElementByUUID(once));
  }
}
