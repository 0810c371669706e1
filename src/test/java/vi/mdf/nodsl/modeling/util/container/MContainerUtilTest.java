package vi.mdf.nodsl.modeling.util.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.elredor.generalStore.model.MDFRuntimeException;

import aquintos.core.mm.container.MContainer;
import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.Reuses;
import vi.mdf.nodsl.modeling.util.TestModel;

class MContainerUtilTest {

  /**
   * a1 is reused in a (a1 with LRS 0, its reuse with LRS 1), then a is reused in the root (LRS 1),
   * which reuses both a1 containers in it.
   *
   * @return the copies of a1 and its reuse in the reuse of a
   */
  static List<MDFObject> nestedReuses(TestModel model) {
    model.pkg.reuse(model.a1, model.a);
    return Reuses.list(model.pkg.reuse(model.a, model.root), "subElements");
  }

  @Test
  void nestedReusesFormATreeOfContainersWithLocalReuseSequences() {
    TestModel model = TestModel.create();
    List<MDFObject> copies = nestedReuses(model);
    MContainer<?> top = model.root.mdfGetMDFContainer();
    MContainer<?> a1Container = model.a1.mdfGetMDFContainer();

    assertSame(top, MContainerUtil.findNearestCommonParentContainer(a1Container, copies.get(0).mdfGetMDFContainer()));
    assertSame(model.a.mdfGetMDFContainer(),
        MContainerUtil.findNearestCommonParentContainer(a1Container, Reuses.list(model.a, "subElements").get(1).mdfGetMDFContainer()));
    assertEquals(List.of(1, 1), MContainerUtil.createLRSPath(copies.get(1).mdfGetMDFContainer(), top));
    assertEquals(2, MContainerUtil.calculateNewLocalReuseSequence(a1Container.mdfGetContainerType(),
        model.a.mdfGetMDFContainer(), null));
    assertEquals(0, MContainerUtil.calculateNewLocalReuseSequenceIfActualLRSIsAlreadyUsed(a1Container));
    MContainerUtil.checkConsistencyOfReuses(model.a1);
    assertThrows(MDFRuntimeException.class, () -> MContainerUtil.checkConsistencyOfReuses(model.a1, List.of(model.b)));
  }
}
