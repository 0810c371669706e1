/*
 * Checks that ReuseUnitIsolator cuts the relations from a reuse unit's core to outside artifacts.
 * With a targeting b and a1, only a1 remains and a loses its partner. The core entry and the owner
 * link to root are kept.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFReuseUnit;
import vi.mdf.nodsl.modeling.util.TestModel;

class ReuseUnitIsolatorTest {

  @Test
  void relationsFromTheCoreToOutsideTheHierarchyAreRemoved() {
    TestModel model = TestModel.create();
    model.a.getTargets().add(model.a1);

    new ReuseUnitIsolator().isolate((MDFReuseUnit) model.unit);

    assertEquals(List.of(model.a1), model.a.getTargets());
    assertNull(model.a.getPartner());
    assertEquals(List.of(model.a), model.unit.mdfGetValue("core"));
    assertEquals(model.root, model.a.mdfGetValue("owner"));
  }
}
