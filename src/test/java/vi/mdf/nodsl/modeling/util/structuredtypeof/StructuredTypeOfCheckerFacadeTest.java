/*
 * Checks the structured type-of facade, both as the OSGi service and as a plain
 * StructuredTypeOfFacade, on the StoModel library. getType follows an artifact's type relation
 * and, when asked, continues through base types. hasEqualTypes compares two artifacts' types but
 * answers false while a registered IMDFStructuredSyncChecker lists the type's class as lacking a
 * complete structure. Checkers are registered in the bundle context and unregistered in finally
 * blocks so that later tests see none.
 */
package vi.mdf.nodsl.modeling.util.structuredtypeof;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import ru.novosoft.mdf.ext.IMDFStructuredSyncChecker;
import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.IStructuredTypeOfCheckerFacade;
import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.structuredtypeof.StoModel.SInstance;
import vi.mdf.nodsl.modeling.util.structuredtypeof.StoModel.SType;

class StructuredTypeOfCheckerFacadeTest {

  @Test
  void givesTheTypeOrTheLastBaseTypeOfAnArtifact() {
    StoModel m = StoModel.create();
    BundleContext context = RunningBundle.context();
    IStructuredTypeOfCheckerFacade facade =
        context.getService(context.getServiceReference(IStructuredTypeOfCheckerFacade.class));

    assertSame(m.derived, facade.getType(m.i, false));
    // With true the chain runs i to derived to base and stops at base, which has no base of its
    // own.
    assertSame(m.base, facade.getType(m.i, true));
    assertSame(m.base, facade.getType(m.derived, true));
    // base is already the end of its chain, so asking for its last base type gives nothing.
    assertNull(facade.getType(m.base, true));
  }

  @Test
  void artifactsHaveEqualTypesUnlessTheTypeStructureIsIncomplete() {
    StoModel m = StoModel.create();
    SInstance j = m.pkg.create(SInstance.class);
    j.mdfSetValue("type", m.derived);
    StructuredTypeOfFacade facade = new StructuredTypeOfFacade();
    assertTrue(facade.hasEqualTypes(m.i, j, false));
    // Without a flag the direct type is returned, here derived, just as the service gave for i
    // with false.
    assertSame(m.derived, facade.getType(j));
    j.mdfSetValue("type", m.other);
    assertFalse(facade.hasEqualTypes(m.i, j, false));
    // An instance compared with its own type is also not equal.
    assertFalse(facade.hasEqualTypes(m.i, m.derived, false));

    j.mdfSetValue("type", m.derived);
    // While this checker is registered, derived, an SType, counts as lacking a complete structure,
    // so two instances typed derived no longer compare equal.
    ServiceRegistration<?> registration = RunningBundle.context().registerService(IMDFStructuredSyncChecker.class,
        new IncompleteTypes(), null);
    try {
      assertTrue(facade.isTypeWithoutCompletelyDefinedStructure(m.derived));
      assertFalse(facade.hasEqualTypes(m.i, j, false));
    }
    finally {
      registration.unregister();
    }
    // Once the checker is unregistered the same pair compares equal again, so the facade follows
    // service removal.
    assertTrue(facade.hasEqualTypes(m.i, j, false));
  }

  @Test
  void aTypeStaysWithoutCompleteStructureWhileAnotherCheckerStillListsIt() {
    StoModel m = StoModel.create();
    BundleContext context = RunningBundle.context();
    ServiceRegistration<?> first = context.registerService(IMDFStructuredSyncChecker.class, new IncompleteTypes(), null);
    ServiceRegistration<?> second = context.registerService(IMDFStructuredSyncChecker.class, new IncompleteTypes(), null);
    // Only the first of two identical checkers is removed; the one still registered must keep the
    // type listed.
    first.unregister();
    try {
      assertTrue(new StructuredTypeOfFacade().isTypeWithoutCompletelyDefinedStructure(m.derived));
    }
    finally {
      second.unregister();
    }
  }

  /** A checker that handles no artifacts but knows that types have no completely defined structure. */
  private static final class IncompleteTypes implements IMDFStructuredSyncChecker<MDFObject> {

    @Override
    public Collection<Class<? extends MDFObject>> getSupportedTypeOfClasses() {
      return List.of();
    }

    @Override
    public Collection<Class<? extends MDFObject>> getTypesWithoutCompletelyDefinedStructure() {
      return List.of(SType.class);
    }

    @Override
    public MDFObject getTypeForArtifact(MDFObject artifact) {
      return null;
    }
  }
}
