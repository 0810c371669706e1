/*
 * Checks the client scope handler that TestModel's package hands out. The tests cover creating and
 * activating scopes and the order of their events, adding and removing roots, and changes to a
 * scope that is not active. They also cover undo, predefined scopes that follow their definition,
 * and activation during model load. ScopeFixture.activeScope creates and activates a scope on the
 * given roots, and ScopeFixture.Events records the event types in the order they arrive.
 */
package vi.mdf.nodsl.modeling.util.scope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aquintos.mdf.scope.MDFScopeChangeEvent.MDFScopeChangeEventType;
import aquintos.mdf.scope.MDFScopeRoot;

import com.elredor.generalStore.model.MDFRuntimeException;

import host.model.UndoManager;

import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFAutoCloseable;

import vi.mdf.nodsl.modeling.util.TestModel;

class MDFClientScopeHandlerTest {

  @Test
  void activatingAScopeMarksItsTreesInScopeAndDeactivatingEndsIt() {
    TestModel m = TestModel.create();
    MDFClientScopeHandler handler = (MDFClientScopeHandler) m.pkg.getMdfScopeHandler();
    ScopeFixture.Events events = new ScopeFixture.Events();
    handler.addScopeChangeListener(events);
    // The listener is attached before the scope exists, so it sees the load event as well as the
    // activation events.
    handler.createScope("s1", "Scope 1", MDFScopeRoot.create(List.of(m.a), false));

    assertTrue(handler.activateScope("s1").isOK());
    assertEquals("Scope 1", handler.getActiveScopeName());
    // a's whole subtree counts as in scope, so a1 does too, while b and root are outside.
    assertTrue(handler.isInScope(m.a) && handler.isInScope(m.a1));
    assertFalse(handler.isInScope(m.b) || handler.isInScope(m.root));
    // root is an ancestor of the root a, so it stays navigable without being in scope.
    assertTrue(handler.isOutOfScopeNavigable(m.root));
    // Activation fires exactly these four events, in this order.
    assertEquals(List.of(MDFScopeChangeEventType.SCOPE_LOADED, MDFScopeChangeEventType.SCOPE_PRE_ACTIVATED,
        MDFScopeChangeEventType.SCOPE_ACTIVATED, MDFScopeChangeEventType.SCOPE_POST_ACTIVATED), events._types);

    // Clearing the recorded types leaves only the deactivation events for the next check.
    events._types.clear();
    assertTrue(handler.deactivateActiveScope().isOK());
    assertNull(handler.getActiveScopeUUID());
    // With no active scope every object counts as in scope, b included.
    assertTrue(handler.isInScope(m.b));
    assertEquals(List.of(MDFScopeChangeEventType.SCOPE_PRE_DEACTIVATE, MDFScopeChangeEventType.SCOPE_DEACTIVATED),
        events._types);
  }

  @Test
  void addingAndRemovingRootsOfTheActiveScopeChangesWhatIsInScope() {
    TestModel m = TestModel.create();
    MDFClientScopeHandler handler = ScopeFixture.activeScope(m, m.a);
    ScopeFixture.Events events = new ScopeFixture.Events();
    handler.addScopeChangeListener(events);

    // With these flags, b becomes a temporary root of the active scope rather than a permanent
    // one.
    assertTrue(handler.addToActiveScope(List.of(m.b), true, true, new NullProgressMonitor()).isOK());
    assertTrue(handler.isInScope(m.b));
    assertTrue(handler.isArtifactTemporaryRootOfActiveScope(m.b.getXMIID()));
    handler.removeFromScope(List.of(m.b), new NullProgressMonitor());
    assertFalse(handler.isInScope(m.b));
    assertFalse(handler.isArtifactRootOfActiveScope(m.b.getXMIID()));

    // the added and removed artifacts are told only with the delayed events
    assertEquals(List.of(MDFScopeChangeEventType.SCOPE_LOADED), events._types);
    handler.fireScopeDelayedChangeEvent();
    // The delayed call delivers the addition and the removal together, in the order they happened.
    assertEquals(List.of(MDFScopeChangeEventType.SCOPE_LOADED, MDFScopeChangeEventType.ARTIFACTS_ADDED,
        MDFScopeChangeEventType.ARTIFACTS_REMOVED), events._types);

    // an object in scope only below a root cannot be removed on its own
    assertThrows(IllegalArgumentException.class,
        () -> handler.removeFromScope(List.of(m.a1), new NullProgressMonitor()));
  }

  @Test
  void rootsAddedToAnotherScopeTakeEffectWhenItIsActivated() {
    TestModel m = TestModel.create();
    MDFClientScopeHandler handler = ScopeFixture.activeScope(m, m.a);
    // Scope t starts with no roots.
    handler.createScope("t", "Other", null);
    handler.addToScope(List.of(m.b), false, "t");
    // Adding b to the inactive scope t leaves the active scope, and so b's state, unchanged.
    assertFalse(handler.isInScope(m.b));
    assertEquals(Set.of(m.b.getXMIID()), Set.copyOf(handler.getElementXmiIdsInScope("t")));

    assertTrue(handler.activateScope("t").isOK());
    assertTrue(handler.isInScope(m.b));
    // Activating t replaces the previous scope entirely, so a and its subtree drop out.
    assertFalse(handler.isInScope(m.a) || handler.isInScope(m.a1));
    assertEquals(Set.of(m.b.getXMIID()), Set.copyOf(handler.getLastActiveScopeXMIIDs()));
  }

  @Test
  void undoingARemovalPutsTheRootBackIntoTheScope() {
    TestModel m = TestModel.create();
    MDFClientScopeHandler handler = ScopeFixture.activeScope(m, m.a, m.b);
    // Running the removal inside an operation records it in the package's undo manager, so the
    // undo below can revert it.
    try (MDFAutoCloseable operation = m.pkg.operation()) {
      handler.removeFromScope(List.of(m.b), new NullProgressMonitor());
    }
    assertFalse(handler.isInScope(m.b));

    assertTrue(((UndoManager) m.pkg.getUndoManager()).undo());
    assertTrue(handler.isInScope(m.b));
    // Undo restores b as a root of the active scope, not only its in-scope state.
    assertTrue(handler.isArtifactRootOfActiveScope(m.b.getXMIID()));
  }

  @Test
  void aPredefinedScopeFollowsItsUpdatedDefinition() {
    TestModel m = TestModel.create();
    MDFClientScopeHandler handler = (MDFClientScopeHandler) m.pkg.getMdfScopeHandler();
    // The predefined scope is built from a definition with a as its root.
    handler.createPredefinedScope("p", ScopeFixture.definition(m.a));
    assertTrue(handler.activateScope("p").isOK());
    assertFalse(handler.isInScope(m.b));

    // Passing true applies the new definition to the active scope at once, so b replaces a.
    assertTrue(handler.updatePredefinedScope("p", ScopeFixture.definition(m.b), true, new NullProgressMonitor()).isOK());
    assertTrue(handler.isInScope(m.b));
    assertFalse(handler.isInScope(m.a) || handler.isInScope(m.a1));
    assertEquals(Set.of(m.b.getXMIID()), Set.copyOf(handler.getLastActiveScopeXMIIDs()));

    // Updating a predefined scope id that was never created throws instead of creating one.
    assertThrows(MDFRuntimeException.class,
        () -> handler.updatePredefinedScope("unknown", ScopeFixture.definition(m.a), false, new NullProgressMonitor()));
  }

  @Test
  void activatingDuringModelLoadTakesOverTheRootsKeptBeforehand() {
    TestModel m = TestModel.create();
    MDFClientScopeHandler handler = (MDFClientScopeHandler) m.pkg.getMdfScopeHandler();
    handler.createScope("s", "Scope", MDFScopeRoot.create(List.of(m.a), false));
    // Both root lists are given before any scope is active, so activation during load has to take
    // them over.
    handler.addTemporaryScopeRoots(List.of(m.b.getXMIID()));
    handler.addAdditionalScopeRoots(List.of(m.a1.getXMIID()));

    IStatus status = handler.activateScopeDuringModelLoad("s");
    // the additional root a1 lies in the scope already: it is dropped and reported
    assertEquals(IStatus.INFO, status.getSeverity());
    assertTrue(status.getMessage().contains(m.a1.getXMIID()));
    assertTrue(handler.getAdditionalScopeRoots().isEmpty());
    assertTrue(handler.isArtifactTemporaryRootOfActiveScope(m.b.getXMIID()));
    // root stays navigable because a and b, the scope's roots, lie below it.
    assertTrue(handler.isOutOfScopeNavigable(m.root));
  }
}
