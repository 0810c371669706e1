/*
 * Checks when ReuseUnitCheckInConsistencyChecker allows asset a to be checked in and which
 * inconsistencies it records. Each checker receives a filter that accepts every object and a
 * structured type-of checker backed by the OSGi facade. It also receives a check-in set holding
 * only a's container type, two flags for forbidden constellations and server side, and a predicate
 * that recognises import packages. Every artifact other than a starts checked in. Each test then
 * breaks one rule and reads the recorded errors.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.boundary;
import static vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.core;

import aquintos.core.mm.container.MContainerType;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.IStructuredTypeOfCheckerFacade;
import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RAsset;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RFolder;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RItem;

/**
 * Asset a (a versioned artifact, checked out for the check-in) has the checked-in versioned items i1
 * (core, with child i1a) and i2 (boundary); "import" is an import package beside the folder.
 */
class ReuseUnitCheckInConsistencyCheckerTest {

  /**
   * An import package is any folder named "import".
   */
  private static final Predicate<MDFObject> IMPORT_PACKAGES = o -> o instanceof RFolder && "import".equals(o.mdfGetName());

  private ReuseModel m;

  private RItem i1, i1a, i2;

  private RAsset a;

  private RFolder importPackage;

  private IStructuredTypeOfCheckerFacade facade;

  @BeforeEach
  void buildModel() {
    m = ReuseModel.create();
    BundleContext context = RunningBundle.context();
    facade = context.getService(context.getServiceReference(IStructuredTypeOfCheckerFacade.class));
    importPackage = m.pkg.create(RFolder.class);
    importPackage.mdfSetValue("name", "import");
    // The package goes straight into the project's folders, beside the default folder, because the
    // item builder only places items.
    m.project.refAddToReference("folders", importPackage);
    i1 = m.item(m.folder, "i1");
    i1a = m.item(i1, "i1a");
    i2 = m.item(m.folder, "i2");
    a = boundary(core(m.asset(m.project, "a"), i1), i2);
    for (MDFObject artifact : List.of(a, i1, i2)) {
      // Each artifact becomes its own container root and so its own versioned unit with its own
      // container type.
      m.pkg.makeContainerRoot(artifact);
    }
    // Everything except a is marked checked in. a stays checked out as the artifact being checked
    // in.
    m.pkg.getRoots().forEach(root -> root.subtree().filter(o -> o != a).forEach(o -> o.setCheckoutStatus(false)));
  }

  private ReuseUnitCheckInConsistencyChecker checker(boolean checkForbiddenConstellations, boolean serverSide) {
    // Only a's container type belongs to this check-in, so i1 and i2 must already be checked in.
    Set<MContainerType<?>> toCheckIn = Set.of(a.mdfGetMDFContainer().mdfGetContainerType());
    return new ReuseUnitCheckInConsistencyChecker(o -> true, new MDFReuseUnitSTOChecker(() -> facade), toCheckIn,
        checkForbiddenConstellations, serverSide, IMPORT_PACKAGES);
  }

  @Test
  void aConsistentReuseUnitCanBeCheckedIn() {
    ReuseUnitCheckInConsistencyChecker checker = checker(true, false);

    assertTrue(checker.canArtifactBeCheckedIn(a, false));
    assertTrue(checker.getInconsistencyInfoData().getAllErrorUUIDs().isEmpty());
  }

  @Test
  void everyInconsistencyIsRecordedAndBlocksTheCheckIn() {
    // Five faults are prepared: i1 checked out, an item from the import package and i1's child in
    // the core, no trace, and an artifact waiting in a core integration.
    i1.setCheckoutStatus(true);
    RItem imported = m.item(importPackage, "imported");
    core(a, imported, i1a);
    a.mdfSetValue("trace", null);
    m.item(m.coreIntegration(a), "toIntegrate");
    ReuseUnitCheckInConsistencyChecker checker = checker(true, false);

    assertFalse(checker.canArtifactBeCheckedIn(a, true));

    ReuseUnitInconsistentInformation info = checker.getInconsistencyInfoData();
    // For state errors, the artifact and its cause are the same object. The freshly created
    // imported item was never set checked in, so it is reported too.
    assertEquals(Set.of(new ReuseUnitConsistencyError(a, i1, i1), new ReuseUnitConsistencyError(a, imported, imported)),
        Set.copyOf(info.getCheckinStateErrors()));
    assertEquals(List.of(new ReuseUnitConsistencyError(a, imported, imported)), List.copyOf(info.getCBInImportPackageErrors()));
    assertEquals(1, info.getHierarchyInconsistencies().size());
    assertEquals(List.of(a), List.copyOf(info.getReuseUnitsWithoutTrace()));
    assertEquals(1, info.getReuseUnitsWithToIntegrateArtifacts().size());
  }

  @Test
  void withoutForbiddenConstellationChecksOnlyTheCheckInStatesDecide() {
    a.mdfSetValue("trace", null);
    // A missing trace is a forbidden constellation only, so it blocks the check-in only when that
    // check is enabled.
    assertTrue(checker(false, false).canArtifactBeCheckedIn(a, false));
    assertFalse(checker(true, false).canArtifactBeCheckedIn(a, false));

    // artifacts still to integrate block the check-in on the client only
    a.mdfSetValue("trace", m.asset(m.project, "predecessor"));
    m.item(m.coreIntegration(a), "toIntegrate");
    assertFalse(checker(true, false).canArtifactBeCheckedIn(a, false));
    // With server side set, the waiting artifact no longer blocks.
    assertTrue(checker(true, true).canArtifactBeCheckedIn(a, false));

    // artifacts that are not checked in and not in the check-in set are reported
    i2.setCheckoutStatus(true);
    // i2 is checked out and its container type is not in the check-in set, so it blocks even with
    // forbidden checks off.
    assertFalse(checker(false, false).canArtifactBeCheckedIn(a, false));
  }

  @Test
  void theStructuredTypesOfVersionedCoreArtifactsMustBeCoreTooCheckedOncePerContainerType() {
    RItem type = m.item(m.folder, "type");
    // The type is checked in but not in a's core.
    type.setCheckoutStatus(false);
    // "type" is the TYPE_OF association with structure sync, which the type-of checker follows.
    i1.mdfSetValue("type", type);
    ReuseUnitCheckInConsistencyChecker checker = checker(true, false);

    assertFalse(checker.canArtifactBeCheckedIn(a, false));
    // The error names the unit, the core artifact that uses the type, and the type itself.
    assertEquals(List.of(new ReuseUnitConsistencyError(a, i1, type)),
        List.copyOf(checker.getInconsistencyInfoData().getStoTypeInconsistencies()));
    // The same checker does not check this container type again, so the repeated call succeeds.
    assertTrue(checker.canArtifactBeCheckedIn(a, false));

    core(a, type);
    // Once the type is core as well, a fresh checker accepts a.
    assertTrue(checker(true, false).canArtifactBeCheckedIn(a, false));
  }
}
