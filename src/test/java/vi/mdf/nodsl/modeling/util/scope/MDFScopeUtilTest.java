/*
 * Checks MDFScopeUtil's static helpers in two ways. One set works on ActiveScopeRoots built from
 * XMI IDs: subtree membership, navigable ancestors and the navigable and in-scope flags of
 * objects. The other handles artifacts outside the active scope by adding them as temporary roots.
 */
package vi.mdf.nodsl.modeling.util.scope;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aquintos.mdf.scope.ActiveScopeRoots;

import com.elredor.generalStore.model.GMDObject;

import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.util.TestModel;

class MDFScopeUtilTest {

  @Test
  void theScopeOfRootsIsTheirSubtreesAndTheirAncestorsAreNavigable() {
    TestModel m = TestModel.create();
    ActiveScopeRoots roots = ActiveScopeRoots.build(Set.of(m.a.getXMIID()));
    assertTrue(MDFScopeUtil.isInScope(m.a1, roots));
    assertFalse(MDFScopeUtil.isInScope(m.b, roots));
    // root is an ancestor of the root a, so it is navigable, while a itself is in scope and b is
    // unrelated.
    assertTrue(MDFScopeUtil.isOutOfScopeNavigable(m.root, roots));
    assertFalse(MDFScopeUtil.isOutOfScopeNavigable(m.a, roots) || MDFScopeUtil.isOutOfScopeNavigable(m.b, roots));
    // an ancestor of one root that lies in another root is in scope, not navigable
    roots.add(m.a1.getXMIID());
    assertFalse(MDFScopeUtil.isOutOfScopeNavigable(m.a, roots));

    // Marking a1 sets the navigable flag on its ancestors a and root but does not set a1's
    // in-scope flag.
    MDFScopeUtil.markAsNavigable(m.a1);
    assertTrue(MDFScopeUtil.isNavigableFlagSet(m.a) && MDFScopeUtil.isNavigableFlagSet(m.root));
    assertFalse(MDFScopeUtil.isInScopeFlagSet(m.a1));
    ((GMDObject) m.root).setInScope(true);
    ((GMDObject) m.a).setOutOfScopeNavigable(false);
    // a is the nearest ancestor of a1 without the in-scope flag, so it is returned even though
    // root above it is flagged.
    assertSame(m.a, MDFScopeUtil.findParentNotInScope(m.a1));
  }

  @Test
  void artifactsOutOfTheActiveScopeAreAddedToItTemporarily() {
    TestModel m = TestModel.create();
    // With no active scope nothing is handled, and the result is false.
    assertFalse(MDFScopeUtil.handleArtifactsOutOfScope(List.of(m.b), new NullProgressMonitor()));

    MDFClientScopeHandler handler = ScopeFixture.activeScope(m, m.a);
    // Only b lies outside the scope on a, so only b becomes a temporary root; a1 is already
    // covered and is not made a root.
    assertTrue(MDFScopeUtil.handleArtifactsOutOfScope(List.of(m.a1, m.b), new NullProgressMonitor()));
    assertTrue(handler.isInScope(m.b));
    assertTrue(handler.isArtifactTemporaryRootOfActiveScope(m.b.getXMIID()));
    assertFalse(handler.isArtifactRootOfActiveScope(m.a1.getXMIID()));
    assertTrue(MDFScopeUtil.isContainedIntoScopeRoot(m.b));
  }
}
