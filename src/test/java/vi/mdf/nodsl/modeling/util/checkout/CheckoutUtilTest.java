package vi.mdf.nodsl.modeling.util.checkout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import aquintos.mdf.checkout.data.CheckoutSettings;

import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

import vi.mdf.nodsl.modeling.util.RunningBundle;

class CheckoutUtilTest {

  @Test
  void probe() {
    VersionedModel m = VersionedModel.create();
    BundleContext context = RunningBundle.context();
    ICheckoutPreparation preparation = context.getService(context.getServiceReference(ICheckoutPreparation.class));
    CheckoutSettings settings = new CheckoutSettings();
    settings._initialSelectedObjects = List.of(m.type);
    ICheckoutPreparation.PreparedCheckout prepared = preparation.prepareCheckout(settings, m.pkg, new NullProgressMonitor());
    System.out.println(prepared.getValidationStatus().getStatus());
    System.out.println(prepared.getCheckoutModel());
    new AutoCheckoutExecutor(prepared.getCheckoutModel(), m.pkg).checkout(new NullProgressMonitor());
    System.out.println("T " + m.type.getUUID() + " co=" + m.type.isCheckedout() + " " + m.type.mdfGetRevision());
    System.out.println("U " + m.user.getUUID() + " co=" + m.user.isCheckedout() + " f co=" + m.feature.isCheckedout());
  }
}
