/*
 * Checks CopyFromHistoryMDFDeltaModelReplaceTransformation on the HistoryModel fixture. The
 * versioned history artifact E is reverted under root as an independent artifact, not as one more
 * instance of its version. Its part comes along in the same container, and the part's type still
 * refers to the live T.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vi.mdf.nodsl.modeling.util.binarydelta.replace.HistoryModel.children;
import static vi.mdf.nodsl.modeling.util.binarydelta.replace.HistoryModel.context;

import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import aquintos.core.mm.container.MContainer;
import ru.novosoft.mdf.ext.MDFObject;
import vi.status.nodsl.base.IResultStatus;

class CopyFromHistoryMDFDeltaModelReplaceTransformationTest {

  @Test
  void versionedHistoryArtifactComesAsANewArtifactOnABranchOfItsOwn() {
    HistoryModel m = HistoryModel.create();
    MDFObject old = m.inHistory(m.artifact);

    IResultStatus<RevertResultWrapper> result = new CopyFromHistoryMDFDeltaModelReplaceTransformation(m.pkg, m.root,
        old).revertWithoutObject(new NullProgressMonitor(), m.revertInfo(), old);

    assertTrue(result.isOK(), result.toString());
    MDFObject copy = m.pkg.getElementByXmiId(result.getResult().getOldToNewXmiId().get(old.getXMIID()));
    MContainer<?> container = copy.mdfGetMDFContainer();
    assertEquals(m.root, copy.refImmediateComposite());
    assertEquals("E", copy.mdfGetName());
    // The copy gets a type UUID and a branch that differ from the artifact's, and its revision
    // starts again at "0".
    assertNotEquals(m.artifact.mdfGetTypeUUID(), copy.mdfGetTypeUUID());
    assertNotEquals(m.artifact.mdfGetBranch(), copy.mdfGetBranch());
    assertEquals("0", copy.mdfGetRevision());
    // Its container type therefore holds only this one instance, whereas the reuse test has two.
    assertEquals(1, container.mdfGetContainerType().mdfGetInstancesSize());
    MDFObject part = children(copy).get(0);
    // The child part sits in the copy's container, context and branch, while its type still refers
    // to the live T.
    assertEquals(Set.of(copy, part), Set.copyOf(container.mdfGetContained()));
    assertEquals(context(copy), context(part));
    assertEquals(copy.mdfGetBranch(), part.mdfGetBranch());
    assertEquals(m.type, part.mdfGetValue("type"));
  }
}
