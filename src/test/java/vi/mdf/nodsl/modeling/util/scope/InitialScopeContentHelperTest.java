/*
 * Registers an IDefaultScopeDefinitionProvider service for the length of one test and checks how
 * InitialScopeContentHelper and the client scope handler use it. Before registration the default
 * scope is empty. While the service is registered, the provider's status is reported, its
 * initially loaded roots are used, and its default-scope element survives removal from the scope.
 * After unregistering, the check reports OK again.
 */
package vi.mdf.nodsl.modeling.util.scope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aquintos.mdf.scope.IDefaultScopeDefinitionProvider;

import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceRegistration;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.TestModel;

class InitialScopeContentHelperTest {

  @Test
  void theDefaultScopeOfTheProviderServiceStaysInEveryScope() {
    TestModel m = TestModel.create();
    // Without a provider service there are no default-scope XMI IDs.
    assertTrue(InitialScopeContentHelper.getDefaultScopeXMIIDs(m.pkg).isEmpty());
    ServiceRegistration<?> registration = RunningBundle.context().registerService(
        IDefaultScopeDefinitionProvider.class, new IDefaultScopeDefinitionProvider() {

          @Override
          public Set<String> getDefaultScopeDefinition(MDFOutermostPackage outermostPackage) {
            return Set.of(m.b.getXMIID());
          }

          @Override
          public IStatus checkModelForScope() {
            return Status.warning("no initial scope");
          }

          @Override
          public Set<String> getInitialLoadedRoots(IInternalMDFOutermostPackage outermostPackage) {
            return Set.of(m.root.getXMIID());
          }
        }, null);
    // The finally block unregisters the service even if an assertion fails, so it cannot reach the
    // tests that follow.
    try {
      assertEquals(IStatus.WARNING, InitialScopeContentHelper.checkModelForScope().getSeverity());
      MDFClientScopeHandler handler = ScopeFixture.activeScope(m, m.a, m.b);
      // The initially loaded roots of the new scope come from the provider's
      // getInitialLoadedRoots, not from the scope roots a and b.
      assertEquals(Set.of(m.root.getXMIID()), ((MDFScope) handler.getActiveScope()).getInitiallyLoadedScopeRootsXmiids());

      // Both roots are removed, but b is in the provider's default scope and must stay a root and
      // in scope.
      handler.removeFromScope(List.of(m.a, m.b), new NullProgressMonitor());
      assertFalse(handler.isArtifactRootOfActiveScope(m.a.getXMIID()));
      assertTrue(handler.isArtifactRootOfActiveScope(m.b.getXMIID()) && handler.isInScope(m.b));
    }
    finally {
      registration.unregister();
    }
    assertTrue(InitialScopeContentHelper.checkModelForScope().isOK());
  }
}
