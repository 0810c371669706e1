/*
 * Checks that ModelUtil.checkModelIntegrity accepts a consistent TestModel and throws
 * ModelInconsistentException in two cases: an element with no parent, and a proxy whose XMI ID
 * belongs to a loaded object again.
 */
package vi.mdf.nodsl.modeling.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.InternalMDFObject;

class ModelUtilTest {

  @Test
  void aModelWithReusesIsIntactAndAnElementWithoutParentIsNot() {
    TestModel model = TestModel.create();
    model.pkg.reuse(model.a, model.root);
    ModelUtil.checkModelIntegrity(model.pkg);

    // The new element is never added to a container, which the next check reports.
    model.pkg.create(TestModel.TElement.class);

    assertTrue(assertThrows(ModelInconsistentException.class, () -> ModelUtil.checkModelIntegrity(model.pkg))
        .getMessage().startsWith("Parent artifact"));
  }

  @Test
  void aProxyLeftForAnArtifactThatIsLoadedAgainIsInconsistent() {
    TestModel model = TestModel.create();
    model.pkg.enableReuseContainers();
    String xmiId = model.b.getXMIID();
    model.pkg.replaceMdfObjectByProxy(model.b.getUUID(), xmiId, false);
    // A proxy alone, with no live object under its XMI ID, passes the check.
    ModelUtil.checkModelIntegrity(model.pkg);

    // A new object under a receives b's XMI ID, so the proxy and a live object now share it.
    MDFObject loadedAgain = Reuses.child(model, model.a, "b");
    ((InternalMDFObject) loadedAgain).mdfSetXmiId(xmiId);

    assertTrue(assertThrows(ModelInconsistentException.class, () -> ModelUtil.checkModelIntegrity(model.pkg))
        .getMessage().startsWith("MDFObjectProxy existing for MDFObject XMIID: " + xmiId));
  }
}
