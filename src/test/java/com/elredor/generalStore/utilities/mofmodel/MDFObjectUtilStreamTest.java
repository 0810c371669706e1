/*
 * Round-trips a TestModel through writeModelToStream and readModelFromStream into a fresh package.
 * The first test checks that the object count, UUIDs, XMI ids, attribute values, containment order
 * and references in both directions all survive. The second test feeds bytes that are not a model
 * and expects an ERROR status instead of an exception. No bundle framework is started before these
 * tests.
 */
package com.elredor.generalStore.utilities.mofmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;

import host.model.OutermostPackage;

import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.TestModel.Kind;
import vi.mdf.nodsl.modeling.util.TestModel.TElement;
import vi.mdf.nodsl.modeling.util.TestModel.TPackage;

class MDFObjectUtilStreamTest {

  @Test
  void aModelWrittenToAStreamIsReadBackWhole() throws Exception {
    TestModel m = TestModel.create();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The model is written into memory, so reading it back needs no file; the third argument
    // passed is false.
    MDFObjectUtil.writeModelToStream(m.pkg, out, false);

    OutermostPackage copy = TestModel.newPackage();
    // Reading into the empty package copy reports its outcome as an IStatus; the last argument is
    // null.
    IStatus status = MDFObjectUtil.readModelFromStream(copy, new ByteArrayInputStream(out.toByteArray()), null);

    assertTrue(status.isOK());
    assertEquals(m.pkg.getAllObjectsCount(), copy.getAllObjectsCount());
    // Objects are found in the copy by UUID and by XMI id, which shows that both identifiers are
    // written and restored.
    TPackage root = (TPackage) copy.getElementByUUID(m.root.getUUID());
    TElement a = (TElement) copy.getElementByXmiId(m.a.getXMIID());
    TElement b = (TElement) copy.getElementByXmiId(m.b.getXMIID());
    // Containment order is kept, with a before b under the root.
    assertEquals(List.of(a, b), root.getElements());
    assertEquals(1, a.getNumber());
    assertEquals(Kind.COMPLEX, a.mdfGetValue("kind"));
    assertEquals("first", a.mdfGetValue("description"));
    assertEquals(List.of(b), a.getTargets());
    assertSame(b, a.getPartner());
    assertEquals(List.of(copy.getElementByXmiId(m.a1.getXMIID())), a.mdfGetValue("subElements"));
    // The core reference of unit is restored as well, pointing at the copied a.
    assertEquals(List.of(a), copy.getElementByXmiId(m.unit.getXMIID()).mdfGetValue("core"));
  }

  @Test
  void anUnreadableStreamGivesAnErrorStatus() throws Exception {
    TestModel m = TestModel.create();
    // Plain text that is not a model must produce a status of severity ERROR rather than throw.
    IStatus garbage = MDFObjectUtil.readModelFromStream(m.pkg,
        new ByteArrayInputStream("no model".getBytes(StandardCharsets.UTF_8)), null);
    assertEquals(IStatus.ERROR, garbage.getSeverity());
  }
}
