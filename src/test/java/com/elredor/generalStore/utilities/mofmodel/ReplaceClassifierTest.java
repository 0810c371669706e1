/*
 * Checks replacing an object by an object of another metaclass, both through ReplaceClassifier
 * directly and through MDFObjectUtil.replaceClassifier by metaclass name. The replacement takes
 * over the UUID, the XMI id, the attribute values, the slot in its parent, the children and the
 * references in both directions, and the old object is removed. With access checking on, replacing
 * an object that is not checked out throws and leaves the object in place.
 */
package com.elredor.generalStore.utilities.mofmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elredor.generalStore.model.GIllegalModelAccessException;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.TestModel.Kind;
import vi.mdf.nodsl.modeling.util.TestModel.TElement;
import vi.mdf.nodsl.modeling.util.TestModel.TSpecialElement;

class ReplaceClassifierTest {

  @BeforeAll
  static void startBundle() {
    RunningBundle.framework();
  }

  @Test
  void replacementKeepsAttributesRelationsParentAndIdentity() throws Exception {
    TestModel m = TestModel.create();
    String uuid = m.a.getUUID();
    String xmiId = m.a.getXMIID();

    // createForMDFObject only prepares the replacement; compute carries it out, may throw, and
    // returns the new object.
    MDFObject replacement = ReplaceClassifier.createForMDFObject(m.a, TSpecialElement.class).compute();

    assertInstanceOf(TSpecialElement.class, replacement);
    assertTrue(m.a.mdfIsRemoved());
    assertEquals(uuid, replacement.getUUID());
    assertEquals(xmiId, replacement.getXMIID());
    // The package index now resolves the old XMI id to the replacement.
    assertSame(replacement, m.pkg.getElementByXmiId(xmiId));
    assertEquals("a", replacement.mdfGetValue("name"));
    assertEquals(1, replacement.mdfGetValue("number"));
    assertEquals(Kind.COMPLEX, replacement.mdfGetValue("kind"));
    assertEquals("first", replacement.mdfGetValue("description"));
    // The replacement takes a's position under the root, ahead of b.
    assertEquals(List.of(replacement, m.b), m.root.getElements());
    assertEquals(List.of(m.a1), replacement.mdfGetValue("subElements"));
    assertEquals(List.of(m.b), replacement.mdfGetValue("targets"));
    assertSame(m.b, replacement.mdfGetValue("partner"));
    assertEquals(List.of(replacement), m.unit.mdfGetValue("core"));
  }

  @Test
  void replacementByNameKeepsFlagsAndCheckedInElementsAreRefused() throws Exception {
    TestModel m = TestModel.create();
    m.b.setCheckoutStatus(false);

    // The target metaclass is given by name here rather than by interface type.
    MDFObject replacement = MDFObjectUtil.replaceClassifier(m.b, "SpecialElement", true, null);

    assertInstanceOf(TSpecialElement.class, replacement);
    // The checkout status that was set to false on b before the replacement is carried over.
    assertFalse(replacement.isCheckedout());
    assertEquals(List.of(m.a), replacement.mdfGetValue("sources"));

    // With access checks on, replacing an object that is not checked out throws, and the failed
    // attempt does not remove the object.
    m.pkg.setCheckAccess(true);
    assertThrows(GIllegalModelAccessException.class,
        () -> ReplaceClassifier.createForMDFObject(replacement, TElement.class).compute());
    assertFalse(replacement.mdfIsRemoved());
  }
}
