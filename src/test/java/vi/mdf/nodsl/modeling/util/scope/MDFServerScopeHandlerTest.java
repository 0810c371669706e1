/*
 * Checks the server scope handler, whose in-scope and navigable answers come from a
 * CalculatingScopeStateProvider. Activating a scope affects only the calling thread, and the
 * answers must be the same with and without the scope cache. Changing the active scope's roots is
 * unsupported on the server. Activating a scope id this handler never created still succeeds but
 * gives no name and no additional roots.
 */
package vi.mdf.nodsl.modeling.util.scope;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aquintos.mdf.scope.MDFScopeRoot;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFAutoCloseable;

import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.scope.state.CalculatingScopeStateProvider;

class MDFServerScopeHandlerTest {

  @Test
  void theServerCalculatesTheScopeStateOfTheThreadsActiveScope() throws Exception {
    TestModel m = TestModel.create();
    MDFServerScopeHandler server = new MDFServerScopeHandler(m.pkg);
    server.createScope("s", "Scope", MDFScopeRoot.create(List.of(m.a), false));
    server.setScopeStateProvider(new CalculatingScopeStateProvider(server));
    assertTrue(server.activateScope("s").isOK());

    // The first pass runs uncached, since try-with-resources accepts a null resource; the second
    // runs inside execWithScopeCacheEnabled, and both must give the same answers.
    for (int pass = 0; pass < 2; pass++) {
      try (MDFAutoCloseable cache = pass == 0 ? null : server.execWithScopeCacheEnabled()) {
        assertTrue(server.isInScope(m.a1));
        assertFalse(server.isInScope(m.b) || server.isInScope(m.root));
        assertTrue(server.isOutOfScopeNavigable(m.root));
        assertFalse(server.isOutOfScopeNavigable(m.b));
      }
    }
    // the scope is active on this thread only
    assertTrue(CompletableFuture.supplyAsync(() -> server.isInScope(m.b)).get());

    // Adding roots to the active scope is rejected on the server handler.
    assertThrows(UnsupportedOperationException.class,
        () -> server.addToActiveScope(List.of(m.b), true, true, new NullProgressMonitor()));
    server.deactivateActiveScope();
    // Once the scope is deactivated, b counts as in scope again.
    assertTrue(server.isInScope(m.b));
  }

  @Test
  void anActiveScopeNotCreatedOnThisThreadHasNoNameAndNoAdditionalRoots() {
    TestModel m = TestModel.create();
    MDFServerScopeHandler server = new MDFServerScopeHandler(m.pkg);
    server.createScope("s", "Scope", MDFScopeRoot.create(List.of(m.a), false));
    server.setScopeStateProvider(new CalculatingScopeStateProvider(server));
    // The id "other" was never created on this handler, yet activation reports OK.
    assertTrue(server.activateScope("other").isOK());

    assertNull(server.getActiveScopeName());
    assertTrue(server.getAdditionalScopeRoots().isEmpty());
  }
}
