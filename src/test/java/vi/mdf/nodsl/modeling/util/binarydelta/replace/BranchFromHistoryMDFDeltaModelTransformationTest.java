/*
 * Checks BranchFromHistoryMDFDeltaModelTransformation on the HistoryModel fixture. Branching the
 * history artifact also brings along the type T that its part refers to, as a new object of the
 * same version in a new context.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vi.mdf.nodsl.modeling.util.binarydelta.replace.HistoryModel.children;
import static vi.mdf.nodsl.modeling.util.binarydelta.replace.HistoryModel.context;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;
import vi.status.nodsl.base.IResultStatus;

class BranchFromHistoryMDFDeltaModelTransformationTest {

  @Test
  void typesOfTheBranchedArtifactComeAlongInANewContext() {
    HistoryModel m = HistoryModel.create();
    MDFObject old = m.inHistory(m.artifact);

    IResultStatus<RevertResultWrapper> result = new BranchFromHistoryMDFDeltaModelTransformation(m.pkg, m.root, old)
        .revertWithoutObject(new NullProgressMonitor(), m.revertInfo(), old);

    assertTrue(result.isOK(), result.toString());
    MDFObject branched = m.pkg.getElementByXmiId(result.getResult().getOldToNewXmiId().get(old.getXMIID()));
    // The branched artifact's first child is the copy of part, and its type leads to the T that
    // was brought along.
    MDFObject type = (MDFObject) children(branched).get(0).mdfGetValue("type");
    assertEquals(m.root, branched.refImmediateComposite());
    assertEquals(m.artifact.mdfGetVersionID(), branched.mdfGetVersionID());
    // It is a different object from the live T, of the same version but in its own context.
    assertNotEquals(m.type, type);
    assertEquals(m.type.mdfGetVersionID(), type.mdfGetVersionID());
    assertNotEquals(context(m.type), context(type));
    // The new T is placed under root beside the branched artifact. It shares one container type of
    // two instances with the original T.
    assertEquals(m.root, type.refImmediateComposite());
    assertEquals(2, type.mdfGetMDFContainer().mdfGetContainerType().mdfGetInstancesSize());
  }
}
