/*
 * Checks the container helpers on a model with nested reuses. The checks cover the nearest common
 * parent container of two containers and the path of local reuse sequences from a copy's container
 * up to the top container. They also cover how a new local reuse sequence is chosen and when the
 * reuse consistency check fails.
 */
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

  @Test
  void nestedReusesFormATreeOfContainersWithLocalReuseSequences() {
    TestModel model = TestModel.create();
    List<MDFObject> copies = Reuses.nestedReuses(model);
    MContainer<?> top = model.root.mdfGetMDFContainer();
    MContainer<?> a1Container = model.a1.mdfGetMDFContainer();

    // The first copy shares no container with a1 below the top container, while a sibling under a
    // shares a's container.
    assertSame(top, MContainerUtil.findNearestCommonParentContainer(a1Container, copies.get(0).mdfGetMDFContainer()));
    assertSame(model.a.mdfGetMDFContainer(),
        MContainerUtil.findNearestCommonParentContainer(a1Container, Reuses.list(model.a, "subElements").get(1).mdfGetMDFContainer()));
    // The path from the second copy's container up to the top container is two steps, each with
    // local reuse sequence 1.
    assertEquals(List.of(1, 1), MContainerUtil.createLRSPath(copies.get(1).mdfGetMDFContainer(), top));
    assertEquals(2, MContainerUtil.calculateNewLocalReuseSequence(a1Container.mdfGetContainerType(),
        model.a.mdfGetMDFContainer(), null));
    // For a1's container a new sequence is needed, and the assertion expects 0; the top container
    // keeps its own sequence.
    assertEquals(0, MContainerUtil.calculateNewLocalReuseSequenceIfActualLRSIsAlreadyUsed(a1Container));
    assertEquals(top.mdfGetLocalReuseSequence(), MContainerUtil.calculateNewLocalReuseSequenceIfActualLRSIsAlreadyUsed(top));
    // a1 on its own passes the check; adding b to the objects to check makes it throw.
    MContainerUtil.checkConsistencyOfReuses(model.a1);
    assertThrows(MDFRuntimeException.class, () -> MContainerUtil.checkConsistencyOfReuses(model.a1, List.of(model.b)));
  }
}
