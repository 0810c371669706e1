/*
 * Checks when artifacts of a core integration count as belonging to a foreign reuse unit, and when
 * a core integration may be set on or dropped from an asset. A unit is foreign to an asset when it
 * lies outside the asset's own path. For a, its sub-asset s is not foreign, while for its sibling
 * t, s is. b is foreign to both.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.core;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RAsset;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RCoreIntegration;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RItem;

/**
 * Asset a contains s and t; asset b stands alone. Core integrations are assigned to s and b.
 */
class MDFReuseUnitPropagationConstellationUtilityTest {

  @Test
  void integrationsOfUnitsOutsideTheOwnPathAreForeign() {
    ReuseModel m = ReuseModel.create();
    RAsset a = m.asset(m.project, "a");
    RAsset s = m.asset(a, "s");
    RAsset t = m.asset(a, "t");
    RAsset b = m.asset(m.project, "b");
    RItem ofS = m.item(m.coreIntegration(s), "ofS");
    // ofS lies in s's core integration and ofB in b's, while plain lies in an ordinary folder.
    RItem ofB = m.item(m.coreIntegration(b), "ofB");
    RItem plain = m.item(m.folder, "plain");

    // s is inside a, so its integration is not foreign to a.
    assertFalse(MDFReuseUnitPropagationConstellationUtility.isArtifactInCoreIntegrationOfForeignReuseUnit(a, ofS));
    // t and s are siblings, so s's integration is foreign to t.
    assertTrue(MDFReuseUnitPropagationConstellationUtility.isArtifactInCoreIntegrationOfForeignReuseUnit(t, ofS));
    // With no asset, an integration artifact counts as foreign, but an item outside any
    // integration does not.
    assertTrue(MDFReuseUnitPropagationConstellationUtility.isArtifactInCoreIntegrationOfForeignReuseUnit(null, ofS));
    assertFalse(MDFReuseUnitPropagationConstellationUtility.isArtifactInCoreIntegrationOfForeignReuseUnit(null, plain));

    // Only ofB is foreign to a, and plain is never returned.
    assertEquals(Set.of(ofB),
        MDFReuseUnitPropagationConstellationUtility.getToIntegrateArtifactsInForeignReuseUnits(a, List.of(ofS, ofB, plain)));
    // Both ofS and ofB are foreign to t.
    assertEquals(Set.of(ofS, ofB),
        MDFReuseUnitPropagationConstellationUtility.getToIntegrateArtifactsInForeignReuseUnits(t, List.of(ofS, ofB, plain)));
  }

  @Test
  void aCoreIntegrationMaySetOnlyCoreOfTheOwnHierarchyAndMayNotBeDroppedWhileItsArtifactsAreCore() {
    ReuseModel m = ReuseModel.create();
    RAsset a = m.asset(m.project, "a");
    RAsset s = m.asset(a, "s");
    RAsset b = m.asset(m.project, "b");
    RCoreIntegration integration = m.coreIntegration(s);
    RItem item = m.item(integration, "item");

    // item is core of a, which contains s, so setting the integration on s is allowed.
    core(a, item);
    assertTrue(MDFReuseUnitPropagationConstellationUtility.isSetOfCoreIntegrationAllowed(s, integration));
    assertFalse(MDFReuseUnitPropagationConstellationUtility.isCoreOfForeignReuseUnit(integration, item));
    // Once item is also core of b, outside s's hierarchy, setting is refused and item counts as
    // core of a foreign unit.
    core(b, item);
    assertFalse(MDFReuseUnitPropagationConstellationUtility.isSetOfCoreIntegrationAllowed(s, integration));
    assertTrue(MDFReuseUnitPropagationConstellationUtility.isCoreOfForeignReuseUnit(integration, item));

    // dropping the integration (null) is refused while an artifact of it is in s's own core
    assertTrue(MDFReuseUnitPropagationConstellationUtility.isSetOfCoreIntegrationAllowed(s, null));
    // Making item core of s itself blocks dropping the integration.
    core(s, item);
    assertFalse(MDFReuseUnitPropagationConstellationUtility.isSetOfCoreIntegrationAllowed(s, null));
  }
}
