/*
 * Checks that repairing a replace structure sends only base to the metamodel's type update hook.
 * It also checks that the structure's types end as base, derived and other, with the instance i no
 * longer among them.
 */
package vi.mdf.nodsl.modeling.util.structuredtypeof;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;

class STOReplaceRestorationDelegateTest {

  @Test
  void updatesTheBaseTypesOfTheReplacedTypesWhoseVersionChangedOnce() {
    StoModel m = StoModel.create();
    List<MDFObject> updated = new ArrayList<>();
    StoModel.METAMODEL.setSTOTypeUpdate(updated::add);
    try {
      STOReplaceTPIStructure replaced = new STOReplaceTPIStructure(List.of(m.base, m.derived, m.other, m.i));

      STOReplaceRestorationDelegate.repair(replaced,
          Set.of(m.base.getUUID(), m.derived.getUUID(), m.i.getUUID()));

      assertEquals(List.of(m.base), updated);
      assertEquals(Set.of(m.base, m.derived, m.other), Set.copyOf(replaced.getTypes()));
    }
    finally {
      // Clears the hook in finally because the metamodel is a shared static and other tests must
      // not see this callback.
      StoModel.METAMODEL.setSTOTypeUpdate(null);
    }
  }
}
