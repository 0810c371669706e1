/*
 * Checks ReuseFromHistoryMDFDeltaModelTransformation on the HistoryModel fixture. The versioned
 * artifact E is taken from the history package and reverted into the live package under root. The
 * history is handed in as a binary delta through revertInfo, and the reuse is found through the
 * returned map from old to new XMI-ID.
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
import aquintos.uuid.ComposedUUIDParser;
import ru.novosoft.mdf.ext.MDFObject;
import vi.status.nodsl.base.IResultStatus;

class AbstractFromHistoryMDFDeltaModelTransformationTest {

  @Test
  void versionedHistoryArtifactComesAsANewReuseOfItsVersionInANewContext() {
    HistoryModel m = HistoryModel.create();
    MDFObject old = m.inHistory(m.artifact);

    IResultStatus<RevertResultWrapper> result = new ReuseFromHistoryMDFDeltaModelTransformation(m.pkg, m.root, old)
        .revertWithoutObject(new NullProgressMonitor(), m.revertInfo(), old);

    assertTrue(result.isOK(), result.toString());
    // The map goes from the history XMI-ID to the XMI-ID of the new object in pkg.
    MDFObject reuse = m.pkg.getElementByXmiId(result.getResult().getOldToNewXmiId().get(old.getXMIID()));
    MContainer<?> container = reuse.mdfGetMDFContainer();
    assertEquals(m.root, reuse.refImmediateComposite());
    assertEquals(m.artifact.mdfGetVersionID(), reuse.mdfGetVersionID());
    // The reuse has the artifact's version but a new context UUID, so it is a separate occurrence
    // of the same version.
    assertNotEquals(context(m.artifact), context(reuse));
    assertEquals(m.artifact.mdfGetMDFContainer().mdfGetContainerType(), container.mdfGetContainerType());
    // Artifact and reuse now share one container type with two instances, and the reuse is local
    // reuse 1, as its UUID also says.
    assertEquals(2, container.mdfGetContainerType().mdfGetInstancesSize());
    assertEquals(1, container.mdfGetLocalReuseSequence());
    assertEquals(1, ComposedUUIDParser.extractLocalReuseSequence(reuse.getUUID()));
    MDFObject part = children(reuse).get(0);
    // The child part lands in the reuse's container and context. It still types to the live T,
    // which was not copied.
    assertEquals(Set.of(reuse, part), Set.copyOf(container.mdfGetContained()));
    assertEquals(context(reuse), context(part));
    assertEquals(m.type, part.mdfGetValue("type"));
  }
}
