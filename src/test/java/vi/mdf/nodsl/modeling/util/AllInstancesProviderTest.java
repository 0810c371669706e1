/*
 * Checks that AllInstancesProvider collects TElement instances below each package and element
 * instance and passes them through the filter, where null drops b; a1 appears twice because two
 * parent instances lie above it.
 */
package vi.mdf.nodsl.modeling.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class AllInstancesProviderTest {

  @Test
  void instancesBelowEachParentInstanceAreCollectedAndFiltered() {
    TestModel model = TestModel.create();

    AllInstancesProvider provider = new AllInstancesProvider(model.pkg,
        List.of(TestModel.TPackageClass.class, TestModel.TElementClass.class), TestModel.TElementClass.class,
        (object, visited) -> "b".equals(object.mdfGetName()) ? null : object);

    assertEquals(List.of(model.a, model.a1, model.a1), provider.getAllInstances());
  }
}
