/*
 * Checks that artifacts waiting in one core integration are moved into the integrations of the
 * reuse units they belong to. The test builds asset a containing asset s, with a single
 * integration of a holding the core and boundary artifacts of s beside a's own core artifact.
 * After the fix, s owns a core and a boundary integration in the project, and a's integration
 * keeps only its own artifact. A second run on the parent finds nothing to move. The anonymous
 * service supplies the integrations that the helper asks for.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.boundary;
import static vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.core;

import aquintos.mdf.reuseunit.IReuseUnitService;
import aquintos.mdf.reuseunit.IReuseUnitUnintegrator;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.novosoft.mdf.ext.MDFReuseUnitCoreIntegration;

import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RAsset;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RBoundaryIntegration;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RCoreIntegration;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RItem;

class MDFReuseUnitToIntegrateStructureHelperTest {

  @Test
  void movesEachArtifactToIntegrateIntoTheIntegrationOfItsRelevantUnit() {
    ReuseModel m = ReuseModel.create();
    RAsset a = m.asset(m.project, "a");
    RAsset s = m.asset(a, "s");
    RCoreIntegration ofA = m.coreIntegration(a);
    RItem coreOfS = m.item(ofA, "coreOfS");
    RItem boundaryOfS = m.item(ofA, "boundaryOfS");
    RItem coreOfA = m.item(ofA, "coreOfA");
    // coreOfS and boundaryOfS belong to s, yet they sit in a's integration, so the helper has to
    // relocate both.
    boundary(core(s, coreOfS), boundaryOfS);
    core(a, coreOfA);
    MDFReuseUnitToIntegrateStructureHelper helper = new MDFReuseUnitToIntegrateStructureHelper(service(m));

    // The fix starts from s, the inner unit. It uses the service below to create the integrations
    // that s still lacks.
    helper.fixReuseUnitToIntegrateStructure(s);

    MDFReuseUnitCoreIntegration ofS = s.mdfGetCoreIntegration();
    MDFReuseUnitBoundaryIntegration boundaryOfSIntegration = s.mdfGetBoundaryIntegration();
    assertEquals(Set.of(coreOfS), Set.copyOf(ofS.mdfGetCoreArtifactsToIntegrate()));
    assertEquals(Set.of(boundaryOfS), Set.copyOf(boundaryOfSIntegration.mdfGetBoundaryArtifactsToIntegrate()));
    // ofA keeps exactly one artifact, so both artifacts of s were taken out of it rather than
    // copied.
    assertEquals(List.of(coreOfA), List.copyOf(ofA.mdfGetCoreArtifactsToIntegrate()));
    // The new boundary integration is composed in the project, which is the model's integration
    // owner, and not under an asset.
    assertSame(m.project, boundaryOfSIntegration.refImmediateComposite());

    // a second run finds everything in place
    helper.fixReuseUnitToIntegrateStructure(a);
    assertSame(ofS, s.mdfGetCoreIntegration());
    // The project still holds exactly these two core integrations, with ofS after ofA, so the
    // second run created no extra integration.
    assertEquals(List.of(ofA, ofS), m.project.mdfGetValue("coreIntegrations"));
  }

  @Test
  void anExistingBoundaryIntegrationIsKept() {
    ReuseModel m = ReuseModel.create();
    RAsset a = m.asset(m.project, "a");
    RBoundaryIntegration existing = m.boundaryIntegration(a);

    // A boundary integration is already assigned to a, so the service returns that object and
    // creates no second one.
    assertSame(existing, service(m).createBoundaryIntegration(a));
  }

  /** The reuse unit service as the tool's repository offers it to the helper. */
  private static IReuseUnitService service(ReuseModel m) {
    return new IReuseUnitService() {

      @Override
      public MDFReuseUnitCoreIntegration createCoreIntegration(MDFReuseUnit reuseUnit) {
        // Core integrations come from the model builder, which adds one to the project and assigns
        // it to the unit.
        return m.coreIntegration((RAsset) reuseUnit);
      }

      @Override
      public MDFReuseUnitBoundaryIntegration createBoundaryIntegration(MDFReuseUnit reuseUnit) {
        // The project is passed as owner, along with the "assigned" relation of the
        // BoundaryIntegration metaclass and the class to instantiate. That relation links an
        // integration to its asset, and the test at 62 shows an assigned integration is reused.
        return MDFReuseUnitToIntegrateUtility.getOrCreateBoundaryIntegration(reuseUnit, m.project,
            m.pkg.getMetaObjectProxyFromInterface(RBoundaryIntegration.class).mdfGetRelationInfo("assigned"),
            RBoundaryIntegration.class);
      }

      @Override
      public IReuseUnitUnintegrator createReuseUnitUnintegration(Set<MDFReuseUnit> excludedReuseUnits) {
        // Unintegration plays no part in these scenarios and throws if it is requested.
        throw new UnsupportedOperationException();
      }
    };
  }
}
