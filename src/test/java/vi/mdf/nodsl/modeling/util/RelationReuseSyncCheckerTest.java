/*
 * Checks ReuseSyncChecker on relations tagged TYPE_OF, using the meta model TYPED registered here.
 * When an item is reused, each part of the reuse is compared with the matching original part for
 * the types it points to. checkFullModel records one TYPE_OF inconsistency for each differing
 * relation, under the UUID of the original part. When the reuse has a type that the original
 * lacks, the new value is null and the reuse's type is the reference value.
 */
package vi.mdf.nodsl.modeling.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import aquintos.uuid.UUIDFactory;
import host.model.MetaClass;
import host.model.MetaModel;
import host.model.OutermostPackage;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFPrimitiveType;
import ru.novosoft.mdf.ext.MDFTag;

import vi.mdf.nodsl.modeling.util.ReuseInconsistentInformation.InconsistencyType;
import vi.mdf.nodsl.modeling.util.ReuseInconsistentInformation.InconsistentInformation;

class RelationReuseSyncCheckerTest {

  public interface THolder extends MDFObject {
  }

  public interface TItem extends MDFObject {
  }

  public interface TType extends MDFObject {
  }

  /** Holders hold types and items; an item has parts and type-of relations to one type and to many. */
  private static final MetaModel TYPED = new MetaModel("typed", "1.0", null);

  static {
    MetaClass holder = TYPED.addClass("Holder", THolder.class, null);
    MetaClass item = TYPED.addClass("Item", TItem.class, null);
    item.attribute("name", MDFPrimitiveType.STRING);
    MetaClass type = TYPED.addClass("Type", TType.class, null);
    TYPED.composition(holder, "items", item, "holder");
    TYPED.composition(holder, "types", type, "typeHolder");
    TYPED.composition(item, "parts", item, "whole");
    // Both associations carry MDFTag.TYPE_OF, the tag whose relations the test compares.
    TYPED.association(item, "type", 1, type, "instances", -1).tag(MDFTag.TYPE_OF);
    TYPED.association(item, "types", -1, type, "manyInstances", -1).tag(MDFTag.TYPE_OF);
    TYPED.register();
  }

  /**
   * Creates the object and names it only when a name is given, since Type has no name attribute;
   * then appends it to the parent's list under the role.
   */
  private static <T extends MDFObject> T add(OutermostPackage pkg, Class<T> type, MDFObject parent, String role,
      String name) {
    T object = pkg.create(type);
    if (name != null) {
      object.mdfSetValue("name", name);
    }
    Reuses.list(parent, role).add(object);
    return object;
  }

  @Test
  void typeOfRelationsOfReusesMustReachTheSameTypesAndAreComparedFromTheSideThatHasThem() {
    RunningBundle.framework();
    OutermostPackage pkg = new OutermostPackage(TYPED, UUIDFactory.createUUID(), false);
    THolder holder = pkg.create(THolder.class);
    TType t1 = add(pkg, TType.class, holder, "types", null);
    TType t2 = add(pkg, TType.class, holder, "types", null);
    TItem item = add(pkg, TItem.class, holder, "items", "item");
    TItem p = add(pkg, TItem.class, item, "parts", "p");
    add(pkg, TItem.class, item, "parts", "q");
    // The original part p points to t1 through both the single-valued and the many-valued
    // relation; q points to no type.
    p.mdfSetValue("type", t1);
    Reuses.list(p, "types").add(t1);
    // Reusing item under holder copies its parts; the reuse's parts are then pointed at t2.
    List<MDFObject> reusedParts = Reuses.list(pkg.reuse(item, holder), "parts");
    reusedParts.get(0).mdfSetValue("type", t2);
    Reuses.list(reusedParts.get(0), "types").add(t2);
    // The reuse of q gains a type that its original does not have.
    reusedParts.get(1).mdfSetValue("type", t2);

    ReuseInconsistentInformation info = new ReuseInconsistentInformation();
    new ReuseSyncChecker().checkFullModel(pkg, info, new NullProgressMonitor());

    // Three relations differ: both of p's, and q's single type.
    assertEquals(Set.of("p TYPE_OF type", "p TYPE_OF types", "q TYPE_OF type"), Reuses.summary(info));
    InconsistentInformation q =
        info.getInconsistencies().get(Reuses.list(item, "parts").get(1).getUUID()).iterator().next();
    assertEquals(InconsistencyType.TYPE_OF, q.getType());
    // Original q has no type, so the new value is null and the reuse's t2 is the reference value.
    assertNull(q.getNewValue());
    assertSame(t2, q.getReferenceValue());
  }
}
