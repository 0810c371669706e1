/*
 * Checks that ReuseFromHistoryMDFDeltaModelTransformation copies an element from a separate
 * history package into the model under a chosen parent, together with its subtree. The history
 * holds an element with one sub-element that it also targets. The whole history is converted into
 * revert info, and the element is passed as both the source and the object argument of
 * revertWithoutObject. The result maps old XMI ids to new ones.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vi.mdf.nodsl.modeling.util.binarydelta.BinaryDeltas.convert;
import static vi.mdf.nodsl.modeling.util.binarydelta.BinaryDeltas.wholeModel;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import com.elredor.generalStore.model.GMDObject;

import host.model.OutermostPackage;
import ru.novosoft.mdf.ext.MDFObject;
import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.TestModel.TElement;
import vi.mdf.nodsl.modeling.util.TestModel.TPackage;
import vi.mdf.nodsl.modeling.util.binarydelta.RevertInfo;
import vi.status.nodsl.base.IResultStatus;

class ReuseFromHistoryMDFDeltaModelTransformationTest {

  @Test
  @SuppressWarnings("unchecked")
  void historyArtifactComesWithItsSubtreeUnderTheParent() {
    TestModel model = TestModel.create();
    OutermostPackage history = TestModel.newPackage();
    TPackage historyRoot = history.create(TPackage.class);
    TElement old = history.create(TElement.class);
    old.setName("old");
    historyRoot.getElements().add(old);
    TElement oldChild = history.create(TElement.class);
    oldChild.setName("oldChild");
    ((List<MDFObject>) old.mdfGetValue("subElements")).add(oldChild);
    // The child is both a sub-element and a target, so the test can check that the reference
    // follows the copy.
    old.getTargets().add(oldChild);

    IResultStatus<RevertResultWrapper> result = new ReuseFromHistoryMDFDeltaModelTransformation(model.pkg, model.root,
        old).revertWithoutObject(new NullProgressMonitor(), RevertInfo.build(convert(wholeModel(history), history)), old);

    assertTrue(result.isOK(), result.toString());
    // The copy is found through the result's old-to-new XMI id map and must not reuse the history
    // XMI id.
    String copyXmiId = result.getResult().getOldToNewXmiId().get(old.getXMIID());
    assertNotEquals(old.getXMIID(), copyXmiId);
    TElement copy = (TElement) model.pkg.getElementByXmiId(copyXmiId);
    assertEquals("old", copy.getName());
    // The copy is owned by model.root, the parent given to the constructor.
    assertEquals(model.root, copy.mdfGetValue("owner"));
    List<MDFObject> children = (List<MDFObject>) copy.mdfGetValue("subElements");
    assertEquals(List.of("oldChild"), children.stream().map(MDFObject::mdfGetName).toList());
    // The copied targets point at the copied child, the same object as in the copy's subElements.
    assertEquals(children, copy.getTargets());
    // The copy is marked as recreated locally.
    assertTrue(((GMDObject) copy).isRecreatedLocally());
    // The history package still holds its element, so the copy leaves the source in place.
    assertEquals(List.of(old), historyRoot.getElements());
  }
}
