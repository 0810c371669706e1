/*
 * Checks that ReuseUnitModelAccess.loadMDFObjectProxies makes a destination package match the
 * source model for one reference. Each test clones a source tree into a fresh destination, keeping
 * XMI IDs and UUIDs, then changes the copy. It asks for the reference's targets as proxies that
 * carry the source XMI ID and UUID, and then inspects the destination. In the first test a deleted
 * target has to be copied back and linked. In the second, an item moved from a reuse unit's
 * boundary into its core has to end up in the boundary again.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.boundary;

import aquintos.mdf.MDFObjectProxy;
import aquintos.uuid.UUIDFactory;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.model.OutermostPackage;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.impl.CloneEnvironment;

import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RAsset;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RItem;

class ReuseUnitModelAccessTest {

  @Test
  void copiesTheMissingTargetsFromTheReferenceModelAndLinksThem() {
    TestModel m = TestModel.create();
    OutermostPackage destination = TestModel.newPackage();
    CloneEnvironment copy = CloneEnvironment.copy(destination);
    // Keeping XMI IDs and UUIDs lets the test find each copy in the destination by the ids of its
    // source element.
    copy._preserveXMIIDs = true;
    copy._preserveElementUUIDs = true;
    copy._copyExternalRelations = false;
    m.root.mdfClone(copy);
    // Deleting the copy of b creates the missing target, and the next assertion confirms that a's
    // targets start out empty.
    destination.getElementByXmiId(m.b.getXMIID()).refDelete();
    MDFObject a = destination.getElementByXmiId(m.a.getXMIID());
    assertEquals(List.of(), a.mdfGetValue("targets"));

    // The proxy carries only b's XMI ID and UUID, so the access has to find b in m.pkg on its own.
    new ReuseUnitModelAccess(m.pkg, destination).loadMDFObjectProxies(m.a, "targets",
        new MDFObjectProxy[] { new MDFObjectProxy(m.b.getXMIID(), m.b.getUUID()) });

    MDFObject b = destination.getElementByXmiId(m.b.getXMIID());
    assertNotNull(b);
    assertEquals(m.b.getUUID(), b.getUUID());
    assertEquals("b", b.mdfGetName());
    assertEquals(List.of(b), a.mdfGetValue("targets"));
    // The restored b must sit under the copy of root, the same container it has in the source.
    assertSame(destination.getElementByXmiId(m.root.getXMIID()), b.refImmediateComposite());
  }

  @Test
  void aReuseUnitGivesUpTheCoreOfAnArtifactLoadedIntoItsBoundary() {
    ReuseModel m = ReuseModel.create();
    RItem item = m.item(m.folder, "item");
    RAsset a = boundary(m.asset(m.project, "a"), item);
    OutermostPackage destination = new OutermostPackage(ReuseModel.METAMODEL, UUIDFactory.createUUID(), false);
    CloneEnvironment copy = CloneEnvironment.copy(destination);
    copy._preserveXMIIDs = true;
    copy._preserveElementUUIDs = true;
    m.project.mdfClone(copy);
    MDFReuseUnit destinationA = (MDFReuseUnit) destination.getElementByUUID(a.getUUID());
    MDFObject destinationItem = destination.getElementByUUID(item.getUUID());
    // Moving the item from boundary to core in the copy creates the state that the load into
    // "boundary" must undo.
    destinationA.mdfGetReuseUnitBoundary().remove(destinationItem);
    destinationA.mdfGetReuseUnitCore().add(destinationItem);

    new ReuseUnitModelAccess(m.pkg, destination).loadMDFObjectProxies(a, "boundary",
        new MDFObjectProxy[] { new MDFObjectProxy(item.getXMIID(), item.getUUID()) });

    // List.copyOf turns the reuse-unit collections into lists, so they compare by their content.
    assertEquals(List.of(), List.copyOf(destinationA.mdfGetReuseUnitCore()));
    assertEquals(List.of(destinationItem), List.copyOf(destinationA.mdfGetReuseUnitBoundary()));
  }
}
