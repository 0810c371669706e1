/*
 * Checks that the bundle is active and that its activator is wired up. The components are
 * registered under their interfaces in the expected numbers, and each of them can be obtained. The
 * activator's deletion service is the registered one, the event listener tracker exists, and the
 * isModifyableChecker extension point is registered.
 */
package vi.mdf.nodsl.modeling.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import aquintos.commonresources.classpathextension.IClasspathExtension;
import aquintos.mdf.checkout.service.ICheckoutValidator;
import aquintos.utilities.service.IExternalM2MUtility;
import vi.info.service.IInformationViewPrinter;
import vi.mdf.nodsl.modeling.IStructuredTypeOfCheckerFacade;
import vi.mdf.nodsl.modeling.util.checkout.ICheckoutModelRepository;
import vi.mdf.nodsl.modeling.util.checkout.ICheckoutPreparation;
import vi.mdf.nodsl.modeling.util.deletion.IMDFDeletion;
import vi.mdf.nodsl.modeling.util.naming.NamingHelperCollector;

class MDFLegacyUtilActivatorTest {

  @Test
  void bundleStartsWithActivatorComponentsAndExtensionPoint() throws Exception {
    Bundle bundle = RunningBundle.bundle();
    assertEquals(Bundle.ACTIVE, bundle.getState());
    MDFLegacyUtilActivator activator = MDFLegacyUtilActivator.getDefault();
    assertSame(bundle, activator.getBundle());

    // the 13 components of the bundle, by the interface they are registered under, each activated
    BundleContext context = bundle.getBundleContext();
    // Expected number of registrations per service interface; the counts add up to 13
    // (1+1+1+3+1+1+1+1+3).
    Map<Class<?>, Integer> components = Map.of(IMDFDeletion.class, 1, ICheckoutPreparation.class, 1,
        ICheckoutModelRepository.class, 1, ICheckoutValidator.class, 3, IStructuredTypeOfCheckerFacade.class, 1,
        NamingHelperCollector.class, 1, IExternalM2MUtility.class, 1, IClasspathExtension.class, 1,
        IInformationViewPrinter.class, 3);
    for (Map.Entry<Class<?>, Integer> component : components.entrySet()) {
      var references = context.getServiceReferences(component.getKey(), null);
      // The interface name serves as the failure message, so a wrong count names the service it
      // concerns.
      assertEquals(component.getValue(), references.size(), component.getKey().getName());
      for (ServiceReference<?> reference : references) {
        // getService returns null when a service cannot be obtained, so this checks activation and
        // not only registration.
        assertNotNull(context.getService(reference), reference.toString());
      }
    }

    // The activator hands out the same deletion service instance that the service registry
    // returns.
    assertSame(context.getService(context.getServiceReference(IMDFDeletion.class)), activator.getMDFDeletion());
    assertNotNull(activator.getCollabEventListenerTracker());
    assertNotNull(Platform.getExtensionRegistry().getExtensionPoint(MDFLegacyUtilActivator.PLUGIN_ID, "isModifyableChecker"));
  }
}
