/*
 * Fills a CheckoutModel with a root checkout, a branch name, a cause, a parent reference, a reuse
 * and a required artifact. It writes the model with Java object streams, reads it into a fresh
 * instance, and checks that each piece comes back with the proxies linked to each other again.
 */
package vi.mdf.nodsl.modeling.util.checkout.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aquintos.mdf.checkout.model.CheckoutType;
import aquintos.mdf.checkout.model.ICheckoutCause;
import aquintos.mdf.checkout.model.ICheckoutProxy;
import aquintos.uuid.ComposedUUIDParser;
import aquintos.uuid.UUIDFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.util.TestModel;

class CheckoutModelTest {

  @Test
  void aWrittenModelIsReadBackWithItsProxiesCausesRootsAndReuses() throws Exception {
    TestModel m = TestModel.create();
    String branch = UUIDFactory.createUUID();
    // The composed UUID carries revision "3" and the branch; this makes a versioned and later
    // yields the original revision and the target branch.
    m.a.setUUID(ComposedUUIDParser.composeUUID(null, true, UUIDFactory.createUUID(), "3", branch, -1));
    CheckoutModel model = new CheckoutModel();
    model.setComment("why");
    model.addRootCheckout(m.a).setTargetBranchUUID(branch);
    // Mapping the branch UUID to a name lets the read proxy report "main" instead of the UUID.
    model.setBranchName(branch, "main");
    // The checkout of a causes the checkout of b, of type TypeOf.
    model.addCausedProxy(m.a, m.b, CheckoutType.TypeOf);
    // Records a as a1's parent reference by its XMI id.
    model.setReferenceToParentProxy(m.a1, m.a.getXMIID());
    // b and a1 end up sharing one reuse container, checked at the end.
    model.addReuse(m.b, m.a1);
    model.addRequiredArtifact(m.root.getXMIID());

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      model.write(out);
    }
    // Reading goes into a new model, so nothing asserted below can come from the written instance.
    CheckoutModel read = new CheckoutModel();
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      read.read(in);
    }

    assertEquals("why", read.getComment());
    assertEquals(Set.of(m.root.getXMIID()), read.getRequiredArtifacts());
    CheckoutProxy a = read.getProxy(m.a);
    assertEquals(List.of(a), List.copyOf(read.getRootCheckoutProxies()));
    // b never got a composed UUID, so its proxy is not versioned.
    assertTrue(a.isVersioned() && !read.getProxy(m.b).isVersioned());
    assertEquals("3", a.getOriginalRevision());
    assertEquals("main", a.getTargetBranch());
    assertEquals(m.a.getXMIID(), read.getProxy(m.a1).getParentReference());
    ICheckoutCause cause = a.getCauses().iterator().next();
    assertEquals(CheckoutType.TypeOf, cause.getTypeOfCheckout());
    // The cause points at the very proxy the read model holds for b, not at a copy.
    assertSame(read.getProxy(m.b), cause.getToCheckout());
    assertEquals(Set.of(m.b.getXMIID(), m.a1.getXMIID()), read.getProxy(m.a1).getReuseContainer().getReuses().stream()
        .map(ICheckoutProxy::getRefXmiid).collect(Collectors.toSet()));
    assertSame(read.getProxy(m.b).getReuseContainer(), read.getProxy(m.a1).getReuseContainer());
    // The objects are resolved in the package by their XMI ids; the required root artifact is not
    // among them.
    assertEquals(Set.of(m.a, m.b, m.a1), read.getMDFObjectsToCheckOut(m.pkg));
  }
}
