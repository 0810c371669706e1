/*
 * Checks that ReuseUnitCloneCreator reuses asset a, with its contained asset s, as a new unit. The
 * copied core and boundary artifacts are placed in the clone's integrations instead of its core.
 * Links to items outside the unit are kept, or dropped on request. A checked-out artifact makes a
 * verified clone fail without creating objects. The fixture marks a's subtree and every item
 * subtree as checked in, since verification needs that.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.boundary;
import static vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.core;

import com.elredor.generalStore.model.MDFReuseUnitCheckoutStateViolationException;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.impl.CloneEnvironment;

import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RAsset;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RItem;

/**
 * Asset a (core i1 with child i1a, boundary i2) contains asset s (core i3); i1 links to the item x
 * outside the asset. a is reused below the folder.
 */
class ReuseUnitCloneCreatorTest {

  private ReuseModel m;

  private RItem i1, i2, i3, x;

  private RAsset a;

  @BeforeEach
  void buildModel() {
    m = ReuseModel.create();
    i1 = m.item(m.folder, "i1");
    m.item(i1, "i1a");
    i2 = m.item(m.folder, "i2");
    i3 = m.item(m.folder, "i3");
    x = m.item(m.folder, "x");
    // x lies outside the asset, so this link is an external relation of the unit.
    i1.refAddToReference("links", x);
    a = boundary(core(m.asset(m.project, "a"), i1), i2);
    core(m.asset(a, "s"), i3);
    a.subtree().forEach(o -> o.setCheckoutStatus(false));
    List.of(i1, i2, i3).forEach(o -> o.subtree().forEach(p -> p.setCheckoutStatus(false)));
  }

  @Test
  void reusesTheUnitWithItsArtifactsToIntegrate() {
    MDFReuseUnit clone = ReuseUnitCloneCreator.getInstance().clone(m.folder, a, true);

    assertNotSame(a, clone);
    // The clone is composed in the project, not in the target folder passed in.
    assertSame(m.project, clone.refImmediateComposite());
    assertEquals("a", clone.mdfGetName());
    assertSame(a, clone.mdfGetOriginReuseUnit());
    assertEquals(List.of("s"), names(clone.mdfGetContainedReuseUnits()));
    // Copies of i1 and i3 form the clone's complete core. The boundary copy of i2 is not part of
    // it.
    assertEquals(Set.of("i1", "i3"), Set.copyOf(names(MDFReuseUnitUtility.fetchCompleteCore(clone))));
    // the cloned artifacts wait in the clone's integrations, with their children
    assertEquals(List.of("i1", "i3"), names(clone.mdfGetCoreIntegration().mdfGetCoreArtifactsToIntegrate()));
    assertEquals(List.of("i2"), names(clone.mdfGetBoundaryIntegration().mdfGetBoundaryArtifactsToIntegrate()));
    MDFObject i1Clone = clone.mdfGetCoreIntegration().mdfGetCoreArtifactsToIntegrate().iterator().next();
    // The child i1a is copied together with i1.
    assertEquals(List.of("i1a"), names(i1Clone.mdfGetElementContents()));
    // The copy still links to the original x, which is not copied. The original's link stays
    // unchanged.
    assertEquals(List.of(x), i1Clone.mdfGetValue("links"));
    assertEquals(List.of(x), i1.mdfGetValue("links"));
  }

  @Test
  void externalRelationsAreLeftOutOnRequestAndCheckedOutUnitsAreRefused() {
    MDFReuseUnit clone = ReuseUnitCloneCreator.getInstance().cloneWithoutAnyExternalRealtion(m.folder, a, true);
    MDFObject i1Clone = clone.mdfGetCoreIntegration().mdfGetCoreArtifactsToIntegrate().iterator().next();
    // The variant without external relations drops the link to x but keeps the same core.
    assertTrue(((List<?>) i1Clone.mdfGetValue("links")).isEmpty());
    assertEquals(Set.of("i1", "i3"), Set.copyOf(names(MDFReuseUnitUtility.fetchCompleteCore(clone))));

    // One checked-out artifact inside the contained unit is enough to refuse the clone.
    i3.setCheckoutStatus(true);
    long objects = m.pkg.getAllObjectsCount();
    assertThrows(MDFReuseUnitCheckoutStateViolationException.class,
        () -> ReuseUnitCloneCreator.getInstance().clone(m.folder, a, true));
    // The object count is unchanged, so the failed attempt left no partial copy behind.
    assertEquals(objects, m.pkg.getAllObjectsCount());
    // without verification (and with the caller's environment) the checked-out unit is reused
    MDFReuseUnit unverified = ReuseUnitCloneCreator.getInstance().clone(m.folder, a, CloneEnvironment.reuse(m.pkg));
    assertSame(a, unverified.mdfGetOriginReuseUnit());
  }

  /**
   * Keeps the collection's order so that list assertions also check ordering.
   */
  private static List<String> names(Collection<? extends MDFObject> objects) {
    return objects.stream().map(MDFObject::mdfGetName).collect(Collectors.toList());
  }
}
