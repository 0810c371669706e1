/*
 * Checks AdditionalScopeRootHelper against the client scope handler of a TestModel whose active
 * scope has one root. In that model a1 lies under a, and a and b lie under root. Additional roots
 * are added by XMI ID, looked up through the hierarchy, and unloaded when neither the main scope
 * nor anything else needs them. Each test registers its package with OutermostPackageService
 * before it runs and unregisters it afterwards.
 */
package vi.mdf.nodsl.modeling.util.scope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.model.OutermostPackageService;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.util.TestModel;

class AdditionalScopeRootHelperTest {

  /**
   * JUnit creates a new instance for each test method, so each test gets its own model.
   */
  private final TestModel m = TestModel.create();

  /** The additional roots are kept undoably, in the undo manager of the package the service hands out. */
  @BeforeEach
  void openModel() {
    OutermostPackageService.register(m.pkg);
  }

  @AfterEach
  void closeModel() {
    OutermostPackageService.unregister(m.pkg);
  }

  @Test
  void additionalRootsWidenTheActiveScopeUntilNothingNeedsThem() {
    // With a as the only root, a1 is in the main scope, b is outside it, and root is only
    // navigable.
    MDFClientScopeHandler handler = ScopeFixture.activeScope(m, m.a);

    // a1 lies in the scope already and is not added without force
    AdditionalScopeRootHelper.addAdditionalScopeRoots(m.pkg, List.of(m.b.getXMIID(), m.a1.getXMIID()), false);
    // Without force only b is kept, because a1 is already covered by the main scope.
    assertEquals(Set.of(m.b.getXMIID()), Set.copyOf(handler.getAdditionalScopeRoots()));
    assertTrue(handler.isInScope(m.b) && handler.isOutOfScopeNavigable(m.root));
    // An element that is itself an additional root is returned as its own additional root.
    assertSame(m.b, AdditionalScopeRootHelper.findAdditionalScopeRootsInHierarchy(m.b));

    AdditionalScopeRootHelper helper = new AdditionalScopeRootHelper(m.pkg);
    assertTrue(helper.isInMainScope(m.a1));
    // b is outside the main scope and nothing needs it, so the unload on the next line removes it.
    assertFalse(helper.isInMainScope(m.b) || helper.isNeededByScope(m.b));
    helper.unloadNotNeededAdditionalScopeRoots(Set.of(m.b.getXMIID()));
    assertTrue(handler.getAdditionalScopeRoots().isEmpty());
  }

  @Test
  void aNewAdditionalRootReplacesTheAdditionalRootsBelowIt() {
    MDFClientScopeHandler handler = ScopeFixture.activeScope(m, m.b);
    // With b as the main root, a1 lies outside the scope and becomes an additional root.
    AdditionalScopeRootHelper.addAdditionalScopeRoots(m.pkg, List.of(m.a1.getXMIID()), true);
    assertTrue(AdditionalScopeRootHelper.isInAdditionalScopeRootHierarchy(m.a1));
    assertFalse(AdditionalScopeRootHelper.isInAdditionalScopeRootHierarchy(m.a));

    // Adding its ancestor a replaces a1, so a is the only additional root and is found from a1.
    AdditionalScopeRootHelper.addAdditionalScopeRoots(m.pkg, List.of(m.a.getXMIID()), true);
    assertEquals(Set.of(m.a.getXMIID()), Set.copyOf(handler.getAdditionalScopeRoots()));
    assertSame(m.a, AdditionalScopeRootHelper.findAdditionalScopeRootsInHierarchy(m.a1));
  }
}
