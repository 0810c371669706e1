/*
 * Checks how MetaClassAllOfTypeProvider finds the instances of a meta class in TestModel.
 * getSubModelRoot picks the object to search from according to the FilterScopeState,
 * collectAllOfType walks the objects below it and can filter them with a predicate, and
 * getEstimatedSize sums a count over several meta classes.
 */
package vi.mdf.nodsl.modeling.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import aquintos.commonresources.scopefilter.FilterScopeState;
import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;

class MetaClassAllOfTypeProviderTest {

  @Test
  void aLocalScopeSearchesTheSubModelBelowTheModelRootOthersTheWholeModel() {
    TestModel model = TestModel.create();
    MDFObject deep = Reuses.child(model, model.a1, "deep");
    MDFObject special = model.pkg.create(TestModel.TSpecialElement.class);
    Reuses.list(model.a, "subElements").add(special);
    MDFClass<TestModel.TElement> elements = model.pkg.getMetaObjectProxyFromInterface(TestModel.TElement.class);

    // deep lies below a1, which lies below a; with LOCAL the search starts at a, and with a null
    // scope it starts at the model root.
    assertSame(model.a, MetaClassAllOfTypeProvider.getSubModelRoot(deep, FilterScopeState.LOCAL));
    assertSame(model.root, MetaClassAllOfTypeProvider.getSubModelRoot(deep, null));
    // special, a TSpecialElement, counts as an instance of TElement here, while b, outside a's sub
    // model, does not.
    assertEquals(Set.of(model.a, model.a1, deep, special),
        MetaClassAllOfTypeProvider.collectAllOfType(elements, deep, FilterScopeState.LOCAL_AND_UPSTREAM));
    // Searching the whole package with LOCAL returns b but leaves special out.
    assertEquals(Set.of(model.a, model.a1, model.b, deep),
        MetaClassAllOfTypeProvider.collectAllOfClassIterable(elements, model.pkg, FilterScopeState.LOCAL));
    // With a null scope, b is reachable from deep, and the predicate keeps only the element named
    // b.
    assertEquals(Set.of(model.b), MetaClassAllOfTypeProvider.collectAllOfType(elements, deep, null,
        o -> "b".equals(o.mdfGetName())));
    assertEquals(6, MetaClassAllOfTypeProvider.getEstimatedSize(
        List.of(elements, model.pkg.getMetaObjectProxyFromInterface(TestModel.TUnit.class)), model.pkg));
  }
}
