/*
 * Checks that getArtifactReusesMapping maps each object in a reuse, at every nesting level, to the
 * object it was copied from in the reused tree. The child added only under the reuse has no
 * original and so stays out of the map.
 */
package vi.mdf.nodsl.modeling.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;

class ArtifactMappingUtilTest {

  @Test
  void mapsTheObjectsOfAReuseToThoseOfTheReusedTree() {
    TestModel model = TestModel.create();
    MDFObject nested = Reuses.child(model, model.a1, "nested");
    MDFObject x = Reuses.child(model, model.a, "x");
    MDFObject reuse = model.pkg.reuse(model.a, model.root);
    List<MDFObject> reusedChildren = Reuses.list(reuse, "subElements");
    MDFObject a1Reuse = reusedChildren.get(0);
    Reuses.child(model, reuse, "onlyInReuse");

    Map<MDFObject, MDFObject> mapping = ArtifactMappingUtil.getArtifactReusesMapping(reuse, model.a);

    assertEquals(Map.of(reuse, model.a, a1Reuse, model.a1, Reuses.list(a1Reuse, "subElements").get(0), nested,
        reusedChildren.get(1), x), mapping);
  }
}
