/*
 * Checks that a collecting listener hooked on a package receives all events of one operation as a
 * single list, delivered when the operation closes. Hooking twice does not duplicate the delivery,
 * and after unhooking further changes are not delivered.
 */
package vi.mdf.nodsl.modeling.util.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.event.MDFFeatureEvent;

import vi.mdf.nodsl.modeling.util.TestModel;

class AbstractCollectingAllEventsSummarizableRepositoryListenerTest {

  @Test
  void theHookedListenerGetsTheEventsOfAnOperationAsOneList() {
    TestModel model = TestModel.create();
    List<List<MDFFeatureEvent>> received = new ArrayList<>();
    AbstractRepositoryListener listener = AbstractCollectingAllEventsSummarizableRepositoryListener.create(received::add);
    listener.hook(model.pkg);
    // The second hook on the same package still yields one list of two events, not two.
    listener.hook(model.pkg);

    try (MDFAutoCloseable operation = model.pkg.operation()) {
      model.a.mdfSetValue("number", 2);
      model.pkg.create(TestModel.TElement.class);
      // Nothing is delivered while the operation is still open.
      assertEquals(0, received.size());
    }
    listener.unhook();
    // This change comes after unhook, so it adds no list.
    model.a.mdfSetValue("number", 3);

    assertEquals(1, received.size());
    assertEquals(Set.of(MDFFeatureEvent.PROPERTY_SET, MDFFeatureEvent.ELEMENT_CREATED),
        listener.getDifferentEventTypes(received.get(0).toArray(new MDFFeatureEvent[0])));
    assertEquals(2, received.get(0).size());
  }
}
