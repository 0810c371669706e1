/*
 * Checks which objects CheckinUtil collects for a check-in on a VersionedModel after an automatic
 * checkout. The helper below prepares an AUTO checkout for one selected object and executes it at
 * once.
 */
package vi.mdf.nodsl.modeling.util.checkin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import aquintos.mdf.checkout.data.CheckoutHint;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.checkout.AutoCheckoutExecutor;
import vi.mdf.nodsl.modeling.util.checkout.VersionedModel;

class CheckinUtilTest {

  private static void checkout(VersionedModel m, MDFObject selected) {
    new AutoCheckoutExecutor(m.prepareCheckout(CheckoutHint.AUTO, selected).getCheckoutModel(), m.pkg)
        .checkout(new NullProgressMonitor());
  }

  @Test
  void aCheckInTakesTheChildrenTypesAndReusesThatAreCheckedOut() {
    VersionedModel m = VersionedModel.create();
    checkout(m, m.user);
    // The reuse of user under root is made after the checkout, and its whole subtree is expected
    // in the check-in along with user and feature.
    MDFObject reuse = m.pkg.reuse(m.user, m.root);
    Set<MDFObject> expected = reuse.subtree().collect(Collectors.toCollection(HashSet::new));
    expected.addAll(List.of(m.user, m.feature));
    assertEquals(expected, CheckinUtil.collectNeededObjectsForCheckin(List.of(m.user)));
    // the type is checked in: it is taken only when all are evaluated
    expected.add(m.type);
    assertEquals(expected, CheckinUtil.collectNeededObjectsForCheckin(List.of(m.user), true));

    // Once type is checked out as well, a check-in of feature takes type along, while the
    // hierarchy-only variant returns feature alone.
    checkout(m, m.type);
    assertEquals(Set.of(m.feature, m.type), CheckinUtil.collectNeededObjectsForCheckin(List.of(m.feature)));
    assertEquals(Set.of(m.feature), CheckinUtil.collectNeedObjectsForCheckinJustHierarchy(List.of(m.feature)));
  }
}
