package vi.mdf.nodsl.modeling.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import aquintos.uuid.ComposedUUID;
import ru.novosoft.mdf.ext.MDFObject;

class DefaultMDFModelAccessTest {

  @Test
  void reusagesAndTheVersionIdOfANewReuseComeFromTheModelWithoutAStore() {
    TestModel model = TestModel.create();
    DefaultMDFModelAccess<Object, MDFObject> access = new DefaultMDFModelAccess<>();
    assertFalse(access.hasReusages(model.a));

    model.pkg.reuse(model.a, model.root);

    assertTrue(access.hasReusages(model.a));
    assertFalse(access.hasReusages(model.b));
    ComposedUUID versionId = access.getNewVersionIdForPrepareForReusage(model.b, model.a);
    assertEquals("$" + model.b.mdfGetTypeUUID() + "~r1", versionId.toString());
    assertNotEquals(access.getLoginInfo().getDataStoreName(),
        new DefaultMDFModelAccess<Object, MDFObject>().getLoginInfo().getDataStoreName());
  }
}
