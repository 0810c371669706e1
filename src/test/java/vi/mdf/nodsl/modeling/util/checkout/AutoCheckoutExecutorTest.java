/*
 * Runs AutoCheckoutExecutor on a checkout model prepared for the type of a VersionedModel and
 * checks the result. Type, user and feature become checked-out newest revisions, and type and user
 * move to revision 2. The type stays on the branch named T, and registered collab listeners
 * receive one event.
 */
package vi.mdf.nodsl.modeling.util.checkout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aquintos.mdf.checkout.data.CheckoutHint;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceRegistration;

import ru.novosoft.mdf.ext.MDFObject;

import vi.globalevent.collab.CheckoutPostEvent;
import vi.globalevent.collab.ICollabEventListener;
import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutModel;

class AutoCheckoutExecutorTest {

  @Test
  void theVersionedArtifactsOfAPreparedCheckoutBecomeCheckedOutRevisions() {
    VersionedModel m = VersionedModel.create();
    CheckoutModel model = m.prepareCheckout(CheckoutHint.AUTO, m.type).getCheckoutModel();
    List<CheckoutPostEvent> events = new ArrayList<>();
    // The listener is an OSGi service registered only around the checkout and unregistered in
    // finally, so a failing checkout does not leave it registered.
    ServiceRegistration<?> listener = RunningBundle.context().registerService(ICollabEventListener.class,
        (ICollabEventListener) events::add, null);
    try {
      new AutoCheckoutExecutor(model, m.pkg).checkout(new NullProgressMonitor());
    }
    finally {
      listener.unregister();
    }
    for (MDFObject object : List.of(m.type, m.user, m.feature)) {
      assertTrue(object.isCheckedout() && object.mdfIsNewestRevision());
    }
    assertEquals("2", m.type.mdfGetRevision());
    assertEquals("2", m.user.mdfGetRevision());
    assertEquals("T", m.type.mdfGetBranchDisplayName());
    // The whole checkout produces a single event, not one per object.
    assertEquals(1, events.size());
  }
}
