/*
 * Checks that MDFRelationUtil.createRelation inserts a target at a given index of a multi-valued
 * relation, or sets a single-valued one when the index is -1. It also checks that deleteRelation
 * removes a target again, even when only a proxy of it is left in the list. The steps run in order
 * on one model, so each assertion depends on the relations that the earlier calls left behind.
 */
package vi.mdf.nodsl.modeling.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.elredor.generalStore.model.MDFRuntimeException;

import aquintos.mdf.MDFObjectProxy;
import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.InternalMDFList;

class MDFRelationUtilTest {

  @Test
  void relationsAreCreatedAtTheirPositionAndDeletedAlsoWhenOnlyAProxyIsLeft() {
    TestModel model = TestModel.create();
    MDFObject c = model.pkg.create(TestModel.TElement.class);
    Reuses.list(model.root, "elements").add(c);

    MDFRelationUtil.createRelation(model.a, c, "targets", 0);
    // Index 5 is past the end of the list; the next assertion shows that a1 is appended last
    // rather than rejected.
    MDFRelationUtil.createRelation(model.a, model.a1, "targets", 5);
    MDFRelationUtil.createRelation(model.a1, model.b, "partner", -1);
    // b is in the list although no call here added it to targets, so it comes from TestModel; c
    // was inserted at index 0, ahead of it.
    assertEquals(List.of(c, model.b, model.a1), Reuses.list(model.a, "targets"));
    // Setting a1's single-valued partner to b a second time throws MDFRuntimeException instead of
    // being ignored.
    assertThrows(MDFRuntimeException.class, () -> MDFRelationUtil.createRelation(model.a1, model.b, "partner", -1));

    MDFRelationUtil.deleteRelation(model.a, "targets", model.a1);
    MDFRelationUtil.deleteRelation(model.a, "targets", c);
    MDFRelationUtil.deleteRelation(model.a1, "partner", model.b);
    assertEquals(List.of(model.b), Reuses.list(model.a, "targets"));
    assertNull(model.a1.mdfGetValue("partner"));

    // b is replaced by a proxy, so the one remaining entry of a's targets becomes a proxy.
    model.pkg.replaceMdfObjectByProxy(model.b.getUUID(), model.b.getXMIID(), false);
    // A fresh MDFObjectProxy built only from b's XMI ID is enough for deleteRelation to find and
    // remove the proxy entry.
    MDFRelationUtil.deleteRelation(model.a, "targets", new MDFObjectProxy(model.b.getXMIID(), null));
    assertFalse(((InternalMDFList) model.a.mdfGetValue("targets")).hasProxies());
  }
}
