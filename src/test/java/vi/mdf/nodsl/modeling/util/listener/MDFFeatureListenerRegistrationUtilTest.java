/*
 * Checks that a listener registered for a metaclass and all its sub-metaclasses hears about
 * creations of their instances and of nothing else, and stops hearing once it is deregistered in
 * the same way.
 */
package vi.mdf.nodsl.modeling.util.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.event.MDFFeatureEvent;

import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.event.MDFFeatureDispatchingAdapter;

class MDFFeatureListenerRegistrationUtilTest {

  @Test
  void aListenerOnAClassAndItsSubclassesHearsTheirInstancesOnceUntilDeregistered() {
    TestModel model = TestModel.create();
    List<Object> created = new ArrayList<>();
    MDFFeatureDispatchingAdapter listener = new MDFFeatureDispatchingAdapter() {
      @Override
      public void created(MDFFeatureEvent e) {
        created.add(e.getSource());
      }
    };

    // Registration goes through the element metaclass; the special element is heard as well, while
    // the unit is not.
    MDFFeatureListenerRegistrationUtil.registerAllSubMetaClasses(model.pkg, listener, TestModel.TElementClass.class);
    MDFObject element = model.pkg.create(TestModel.TElement.class);
    MDFObject special = model.pkg.create(TestModel.TSpecialElement.class);
    model.pkg.create(TestModel.TUnit.class);
    MDFFeatureListenerRegistrationUtil.deregisterAllSubMetaClasses(model.pkg, listener, TestModel.TElementClass.class);
    model.pkg.create(TestModel.TSpecialElement.class);

    // Each instance appears once, so a subclass instance is not reported twice; the unit and the
    // element created after deregistration are absent.
    assertEquals(List.of(element, special), created);
  }
}
