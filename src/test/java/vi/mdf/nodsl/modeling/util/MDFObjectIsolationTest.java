/*
 * Checks that isolating an object with source deletion removes it and puts a copy under the given
 * parent and relation. The copy takes over the references held by outside objects. References
 * between its own children point at the copied children rather than at the originals.
 */
package vi.mdf.nodsl.modeling.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.novosoft.mdf.ext.MDFObject;

class MDFObjectIsolationTest {

  @Test
  void theIsolatedCopyTakesOverTheExternalRelationsAndKeepsItsInnerOnes() {
    TestModel model = TestModel.create();
    MDFObject x = Reuses.child(model, model.a, "x");
    // Gives a1 a partner inside a's subtree, so the copy has to point its a1 at the copied x
    // rather than keep the original x.
    model.a1.mdfSetValue("partner", x);

    MDFObject copy = new MDFObjectIsolation().withSourceDeletion()
        .isolate(model.a, model.root, MDFObjectUtil.getMDFRelationInfo(model.root, "elements"));

    assertTrue(model.a.mdfIsRemoved());
    assertSame(model.root, copy.refImmediateComposite());
    assertEquals(List.of(copy), Reuses.list(model.b, "sources"));
    assertEquals(List.of(copy), Reuses.list(model.b, "partnerOf"));
    assertEquals(List.of(copy), Reuses.list(model.unit, "core"));
    List<MDFObject> children = Reuses.list(copy, "subElements");
    // The copied children keep their order, with a1 before x.
    assertEquals(List.of("a1", "x"), List.of(children.get(0).mdfGetName(), children.get(1).mdfGetName()));
    assertSame(children.get(1), children.get(0).mdfGetValue("partner"));
    assertNotSame(x, children.get(1));
  }
}
