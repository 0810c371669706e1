/*
 * Checks CheckoutUtil against the shared versioned fixture. It covers which versioned objects a
 * check-out of the type, the feature or the root needs, and the path from the feature up to its
 * versioned owner. It also covers how versioned artifacts are picked from a mixed list.
 */
package vi.mdf.nodsl.modeling.util.checkout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CheckoutUtilTest {

  @Test
  void theVersionedArtifactsNeededForACheckoutAreCollected() {
    VersionedModel m = VersionedModel.create();
    // the instances of a type are checked out with it
    assertEquals(Set.of(m.type, m.user), Set.copyOf(CheckoutUtil.collectNeededObjectsForCheckout(List.of(m.type), false)));
    // The feature is not versioned itself, so checking it out needs its versioned owner user, but
    // not the class T that its type refers to.
    assertEquals(Set.of(m.user), Set.copyOf(CheckoutUtil.collectNeededObjectsForCheckout(List.of(m.feature), false)));
    // With the flag set, selecting the checked-out root yields the two versioned classes it
    // contains.
    assertEquals(Set.of(m.type, m.user), Set.copyOf(CheckoutUtil.collectNeededObjectsForCheckout(List.of(m.root), true)));

    // The path runs from the versioned owner down to the selected feature.
    assertEquals(List.of(m.user, m.feature), CheckoutUtil.findPathToCheckedOutParent(m.feature));
    // The unversioned feature is dropped and only user remains.
    assertEquals(List.of(m.user), List.copyOf(CheckoutUtil.collectVersionedArtifacts(List.of(m.feature, m.user))));
  }
}
