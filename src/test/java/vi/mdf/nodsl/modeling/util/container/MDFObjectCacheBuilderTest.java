/*
 * Checks that the cache maps each type UUID of a package to the artifacts of that type, reuse
 * copies included. A cancelled progress monitor makes the builder give null instead of a partial
 * map.
 */
package vi.mdf.nodsl.modeling.util.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.Reuses;
import vi.mdf.nodsl.modeling.util.TestModel;

class MDFObjectCacheBuilderTest {

  @Test
  void groupsTheReusesOfAnArtifactByTheirTypeUuidUnlessCancelled() {
    TestModel model = TestModel.create();
    // The reuse of a brings a copy of a1 with it, so both type UUIDs gain a second object.
    MDFObject reuse = model.pkg.reuse(model.a, model.root);

    Map<String, Set<MDFObject>> cache = MDFObjectCacheBuilder.createTypeUUIDToArtifactsCache(model.pkg);

    assertEquals(Set.of(model.a, reuse), cache.get(model.a.mdfGetTypeUUID()));
    assertEquals(Set.of(model.a1, Reuses.list(reuse, "subElements").get(0)), cache.get(model.a1.mdfGetTypeUUID()));
    assertEquals(Set.of(model.b), cache.get(model.b.mdfGetTypeUUID()));
    // Five distinct type UUIDs occur in the package once the reuse is added.
    assertEquals(5, cache.size());
    NullProgressMonitor cancelled = new NullProgressMonitor();
    // The monitor is cancelled before the call, so the builder gives up.
    cancelled.setCanceled(true);
    assertNull(MDFObjectCacheBuilder.createTypeUUIDToArtifactsCache(model.pkg, cancelled));
  }
}
