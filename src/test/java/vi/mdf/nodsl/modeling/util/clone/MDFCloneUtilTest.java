/*
 * Tests MDFCloneUtil cloning parts of the shared model into a temporary package. It covers cloning
 * with or without neighbors, a callback that ignores relations, refusal of the source package,
 * cancellation and cloning of parents up to the top. It also checks that TemporaryOutermostMapper
 * maps clones back once its map is filled from the clone environment. Each test starts from a
 * fresh model and an empty temporary package.
 */
package vi.mdf.nodsl.modeling.util.clone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aquintos.mdf.ICloneEnvironment;
import aquintos.utilities.Pair;
import aquintos.uuid.UUIDFactory;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.model.OutermostPackage;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.CloneEnvironment;

import vi.mdf.nodsl.modeling.util.TestModel;
import vi.status.nodsl.base.IResultStatus;

/**
 * Clones parts of the shared test model (a with child a1, targets [b], partner b, core of unit)
 * into a temporary package.
 */
class MDFCloneUtilTest {

  private TestModel m;

  private OutermostPackage temp;

  @BeforeEach
  void createModels() {
    m = TestModel.create();
    // The temporary package uses the same metamodel, so clones of the test classes can be created
    // in it.
    temp = new OutermostPackage(TestModel.METAMODEL, UUIDFactory.createUUID(), true);
  }

  @Test
  void clonesASubtreeWithItsNeighborsAndMapsTheClonesBackToTheOriginals() {
    // Neighbors here are b, referenced by a through targets and partner, and unit, which holds a
    // in core.
    IResultStatus<Pair<MDFObject, ICloneEnvironment>> status =
        MDFCloneUtil.cloneArtifactWithNeighborsToTemporaryOutermost(m.a, temp, null);

    assertTrue(status.isOK());
    MDFObject aClone = status.getResult().getValue1();
    MDFObject bClone = temp.getElementByXmiId(m.b.getXMIID());
    MDFObject unitClone = temp.getElementByXmiId(m.unit.getXMIID());
    assertSame(temp, aClone.mdfGetOutermostPackage());
    // Clones keep the XMI ids of their originals, which is how the clones are looked up below.
    assertEquals(m.a.getXMIID(), aClone.getXMIID());
    assertEquals("a", aClone.mdfGetName());
    // a1 is cloned as part of a's subtree and stays contained in a's clone.
    assertSame(aClone, temp.getElementByXmiId(m.a1.getXMIID()).refImmediateComposite());
    // the neighbors come without their parent, with their original UUIDs
    assertEquals(m.b.getUUID(), bClone.getUUID());
    assertNull(bClone.refImmediateComposite());
    assertEquals(List.of(bClone), aClone.mdfGetValue("targets"));
    assertSame(bClone, aClone.mdfGetValue("partner"));
    assertEquals(List.of(aClone), unitClone.mdfGetValue("core"));
    // Four objects: a, a1, b and unit.
    assertEquals(4, temp.getAllObjectsCount());

    // The map for the clone's package is filled from the environment's original-to-clone pairs
    // before any lookup.
    TemporaryOutermostMap map = TemporaryOutermostMapper.getTemporaryOutermostMap(aClone);
    ((CloneEnvironment) status.getResult().getValue2()).getOriginalToClone().forEach(map::putMappedElement);
    try {
      assertSame(m.a, TemporaryOutermostMapper.getOriginalObject(aClone));
      assertSame(m.pkg, TemporaryOutermostMapper.getOriginalOutermostPackage(bClone));
      assertFalse(TemporaryOutermostMapper.isInOriginalOutermost(aClone));
      assertTrue(TemporaryOutermostMapper.isInOriginalOutermost(m.a));
    }
    finally {
      // Removes the map for this context id even when an assertion fails, so no later test sees
      // it.
      TemporaryOutermostMapper.removeTemporaryMap(temp.getContextId());
    }
  }

  @Test
  void neighborsAreLeftOutWithoutNeighborsOrWhenTheCallbackIgnoresTheirRelations() {
    MDFObject alone = MDFCloneUtil.cloneArtifactWithoutNeighborsToTemporaryOutermost(m.a, temp, null,
        new NullProgressMonitor()).getResult().getValue1();
    // Without neighbors only a and a1 are cloned, and the references to b stay empty.
    assertEquals(2, temp.getAllObjectsCount());
    assertEquals(List.of(), alone.mdfGetValue("targets"));

    OutermostPackage other = new OutermostPackage(TestModel.METAMODEL, UUIDFactory.createUUID(), true);
    // The callback adds targets and partner to the ignored relations, so b is left out while unit,
    // reached through core, is still cloned.
    MDFCloneUtil.cloneSubtreeWithNeighborsToTemporaryOutermost(m.a, other,
        environment -> environment._ignoredExternalRelations.addAll(List.of("targets", "partner")),
        new NullProgressMonitor());
    assertNull(other.getElementByXmiId(m.b.getXMIID()));
    assertEquals(m.unit.getXMIID(), other.getElementByXmiId(m.unit.getXMIID()).getXMIID());
  }

  @Test
  void refusesTheSourcePackageAndStopsWhenCanceled() {
    // Cloning into the package the source lives in throws.
    assertThrows(MDFRuntimeException.class,
        () -> MDFCloneUtil.cloneArtifactWithNeighborsToTemporaryOutermost(m.a, m.pkg, null));
    NullProgressMonitor canceled = new NullProgressMonitor();
    canceled.setCanceled(true);

    IResultStatus<Pair<MDFObject, ICloneEnvironment>> status =
        MDFCloneUtil.cloneArtifactWithNeighborsToTemporaryOutermost(m.a, temp, null, canceled);

    // A monitor canceled before the start gives a CANCEL status and leaves the package empty.
    assertEquals(IStatus.CANCEL, status.getSeverity());
    assertEquals(0, temp.getAllObjectsCount());
  }

  @Test
  void clonesTheParentsOfACloneUpToTheTop() {
    MDFObject a1Clone = MDFCloneUtil.cloneArtifactWithoutNeighborsToTemporaryOutermost(m.a1, temp, null,
        new NullProgressMonitor()).getResult().getValue1();
    // The map starts with a1's clone and is extended by each parent clone that is created.
    Map<String, String> newToOld = new HashMap<>(Map.of(a1Clone.getXMIID(), m.a1.getXMIID()));

    // Walks a1's originals upward in the source package, cloning a and then root, and returns the
    // topmost clone.
    MDFObject top = MDFCloneUtil.cloneUpToCompositeVO(a1Clone, m.pkg, newToOld);

    MDFObject aClone = a1Clone.refImmediateComposite();
    assertEquals(m.a.getXMIID(), aClone.getXMIID());
    assertSame(top, aClone.refImmediateComposite());
    assertEquals(m.root.getXMIID(), top.getXMIID());
    assertEquals(List.of(aClone), top.mdfGetValue("elements"));
    // The new parent clone was recorded against the XMI id of a.
    assertEquals(m.a.getXMIID(), newToOld.get(aClone.getXMIID()));
  }

  @Test
  void theContainerRootIsNotCloned() {
    // With root as the container root, cloning upward stops below it.
    m.pkg.makeContainerRoot(m.root);
    MDFObject aClone = MDFCloneUtil.cloneArtifactWithoutNeighborsToTemporaryOutermost(m.a, temp, null,
        new NullProgressMonitor()).getResult().getValue1();

    // No parent is cloned, so the clone itself is returned as the top.
    assertSame(aClone, MDFCloneUtil.cloneUpToCompositeVO(aClone, m.pkg, new HashMap<>(Map.of(aClone.getXMIID(), m.a.getXMIID()))));
    assertNull(temp.getElementByXmiId(m.root.getXMIID()));
  }
}
