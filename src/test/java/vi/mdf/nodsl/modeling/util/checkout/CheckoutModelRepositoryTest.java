/*
 * Checks that a checkout model added for a package to the ICheckoutModelRepository service is
 * found again through it, and that its proxies follow the package. Branch names come from the
 * package's branch map, and the target revision comes from the artifact's composed UUID. After the
 * model is removed, the proxy no longer follows renames.
 */
package vi.mdf.nodsl.modeling.util.checkout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import aquintos.uuid.ComposedUUIDParser;
import aquintos.uuid.UUIDFactory;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutModel;
import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutProxy;

class CheckoutModelRepositoryTest {

  @Test
  void theModelsOfAPackageFollowItsBranchesAndUUIDsAndBack() {
    TestModel m = TestModel.create();
    BundleContext context = RunningBundle.context();
    ICheckoutModelRepository repository = context.getService(context.getServiceReference(ICheckoutModelRepository.class));
    String branch = UUIDFactory.createUUID();
    String object = UUIDFactory.createUUID();
    // a gets a UUID composed from an object id, revision 3 and the branch UUID, so the revision
    // can be changed later by composing again.
    m.a.setUUID(ComposedUUIDParser.composeUUID(null, true, object, "3", branch, -1));
    m.pkg.addBranchUuid2Name(branch, "main");
    CheckoutModel model = repository.createCheckoutModel(m.pkg);
    CheckoutProxy proxy = model.addRootCheckout(m.a);
    proxy.setTargetBranchUUID(branch);
    repository.addModel(m.pkg, model);
    assertSame(proxy, repository.getCheckoutModelAccess(m.pkg).getProxy(m.a));

    m.pkg.addBranchUuid2Name(branch, "release");
    // Renaming the branch in the package shows through the proxy's target branch.
    assertEquals("release", proxy.getTargetBranch());
    proxy.setTargetBranch("feature");
    // Setting a target branch name on the proxy changes the branch display name of a as well.
    assertEquals("feature", m.a.mdfGetBranchDisplayName());
    m.a.setUUID(ComposedUUIDParser.composeUUID(null, true, object, "4", branch, -1));
    // The target revision is read from a's current UUID, now composed with revision 4.
    assertEquals("4", proxy.getTargetRevision());

    repository.removeModel(m.pkg, model);
    assertNull(repository.getCheckoutModelAccess(m.pkg).getProxy(m.a));
    m.pkg.addBranchUuid2Name(branch, "other");
    // After removeModel the proxy keeps the name it had and ignores later renames.
    assertEquals("feature", proxy.getTargetBranch());
  }
}
