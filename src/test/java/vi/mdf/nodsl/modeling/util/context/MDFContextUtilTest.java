/*
 * Checks how context IDs are read from objects and how a context is looked up by its ID. An
 * object's context is the one set on its package's model access. A legacy context reports the
 * original ID it replaced, and an out-of-scope context reports its own ID.
 */
package vi.mdf.nodsl.modeling.util.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import host.model.OutermostPackageService;
import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.DefaultMDFModelAccess;
import vi.mdf.nodsl.modeling.util.TestModel;

class MDFContextUtilTest {

  /** Lets the package work on a model access without store whose context is the given one. */
  private static void useContext(TestModel model, GModelContext context) {
    // The access is wired both ways, as the context's database and as the package's, so lookups
    // from either side meet the same context.
    DefaultMDFModelAccess<Object, MDFObject> access = new DefaultMDFModelAccess<>();
    access.setContext(context);
    context.setDB(access);
    model.pkg.setDB(access);
  }

  @Test
  void theContextOfAnObjectIsThatOfItsPackagesModelAccessAndALegacyOneKeepsTheOriginal() {
    TestModel model = TestModel.create();
    GLegacyModelContext legacy =
        new GLegacyModelContext("original", "legacy", TestModel.METAMODEL.getIdentifier());
    useContext(model, legacy);

    assertEquals("legacy", MDFContextUtil.getContextID(model.a));
    assertEquals("original", MDFContextUtil.getOriginalContextId(model.a));
    // Both objects live in the same package, so the shared context ID is present.
    assertEquals(Optional.of("legacy"), MDFContextUtil.getContextIDForRefObjects(List.of(model.b, model.a)));
    useContext(model, new GOutOfScopeModelContext("original", "outOfScope", TestModel.METAMODEL.getIdentifier()));
    // Unlike the legacy context, the out-of-scope context gives its own ID, not "original".
    assertEquals("outOfScope", MDFContextUtil.getOriginalContextId(model.a));
  }

  @Test
  void aContextIsFoundByTheIdOfItsPackage() {
    TestModel model = TestModel.create();
    GModelContext context = new GModelContext(model.pkg.getContextId(), TestModel.METAMODEL.getIdentifier());
    useContext(model, context);
    // The lookup by ID only finds packages known to the service, so the package is registered
    // here.
    OutermostPackageService.register(model.pkg);
    try {
      assertSame(context, MDFContextUtil.getContext(model.pkg.getContextId()));
      assertEquals("testmodel", MDFContextUtil.getMetaModelIdForContextId(model.pkg.getContextId()));
      // An ID with no registered package ends in a runtime exception rather than null.
      assertThrows(RuntimeException.class, () -> MDFContextUtil.getContext("unknown"));
    }
    finally {
      // Unregistering in finally keeps the package out of other tests even when an assertion
      // fails.
      OutermostPackageService.unregister(model.pkg);
    }
  }
}
