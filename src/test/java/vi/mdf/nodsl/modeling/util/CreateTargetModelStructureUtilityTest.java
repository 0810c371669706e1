/*
 * Checks that CreateTargetModelStructureUtility rebuilds the containment path of a source artifact
 * below a root in another package, reusing the containers that match by name and creating the
 * missing ones.
 */
package vi.mdf.nodsl.modeling.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.model.OutermostPackage;
import ru.novosoft.mdf.ext.MDFObject;

class CreateTargetModelStructureUtilityTest {

  @Test
  void mirrorsThePathOfAnArtifactUsingTheContainersThatExistAndCreatingTheOthers() {
    TestModel source = TestModel.create();
    MDFObject deep = Reuses.child(source, source.a1, "deep");
    OutermostPackage target = TestModel.newPackage();
    MDFObject targetRoot = target.create(TestModel.TPackage.class);
    TestModel.TElement existingA = target.create(TestModel.TElement.class);
    existingA.setName("a");
    Reuses.list(targetRoot, "elements").add(existingA);
    CreateTargetModelStructureUtility utility = new CreateTargetModelStructureUtility(targetRoot);

    // Before anything is created, no container exists and only the existing a is found on the
    // path.
    assertNull(utility.getContainerForArtifactIfExistant(deep));
    assertEquals(List.of(existingA), utility.getExistantPathElements(deep));
    // This call creates a1 under the existing a; the next call creates deep inside it, within the
    // target package.
    MDFObject container = utility.getContainerForArtifact(deep);
    MDFObject mirrored = utility.getOrCreateInTargetStructure(deep);

    assertEquals("a1", container.mdfGetName());
    assertEquals(List.of(container), Reuses.list(existingA, "subElements"));
    assertEquals(List.of(mirrored), Reuses.list(container, "subElements"));
    assertEquals("deep", mirrored.mdfGetName());
    assertSame(target, mirrored.mdfGetOutermostPackage());
    // Afterwards the non-creating lookup finds the container created earlier.
    assertSame(container, utility.getContainerForArtifactIfExistant(deep));
  }
}
