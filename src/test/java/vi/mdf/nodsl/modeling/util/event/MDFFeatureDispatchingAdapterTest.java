/*
 * Checks that a dispatching adapter registered as a feature listener on an object hands each
 * change to the handler for its kind. Adding to or removing from a list goes to itemAdded or
 * itemRemoved, and setting a reference or an attribute goes to propagertySet.
 */
package vi.mdf.nodsl.modeling.util.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.event.MDFFeatureEvent;

import vi.mdf.nodsl.modeling.util.Reuses;
import vi.mdf.nodsl.modeling.util.TestModel;

class MDFFeatureDispatchingAdapterTest {

  @Test
  void theChangesOfAnObjectAreDispatchedByTheirKind() {
    TestModel model = TestModel.create();
    List<String> seen = new ArrayList<>();
    model.a.addMDFFeatureListener(new MDFFeatureDispatchingAdapter() {
      @Override
      public void itemAdded(MDFFeatureEvent e) {
        seen.add("added " + e.getType());
      }

      @Override
      public void itemRemoved(MDFFeatureEvent e) {
        seen.add("removed " + e.getType());
      }

      @Override
      public void propertySet(MDFFeatureEvent e) {
        seen.add("set " + e.getType());
      }
    });

    // Changes to the list come as the "at" variants of added and removed.
    Reuses.list(model.a, "targets").add(model.a1);
    Reuses.list(model.a, "targets").remove(model.b);
    // Setting a reference and setting an attribute both arrive as PROPERTY_SET.
    model.a.mdfSetValue("partner", model.a1);
    model.a.mdfSetValue("number", 5);

    String set = "set " + MDFFeatureEvent.PROPERTY_SET;
    assertEquals(List.of("added " + MDFFeatureEvent.ITEM_ADDED_AT, "removed " + MDFFeatureEvent.ITEM_REMOVED_AT, set, set),
        seen);
  }
}
