/*
 * Answers scope questions by delegating to an MDFScopeCache built from the scope handler, with one
 * cache per thread. It reads additional scope roots straight from the handler's active scope.
 * Lookups on different threads therefore never share cache state through this provider.
 */
package vi.mdf.nodsl.modeling.util.scope.state;

import aquintos.mdf.scope.IMDFScope;

import java.util.Collection;
import java.util.Collections;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.scope.MDFScopeCache;
import vi.mdf.nodsl.modeling.util.scope.MDFServerScopeHandler;

/**
 * Scope state provider used at the server to calculate and cache whether
 * {@link MDFObject} are (out-of-scope) navigable.
 */
public class CalculatingScopeStateProvider extends AbstractScopeStateProvider {
	/**
	 * Set up in the constructor with withInitial, so get() creates a cache for the calling thread
	 * on first access and returns that same cache afterwards.
	 */
	private ThreadLocal<MDFScopeCache> _scopeCache = null;
	private MDFServerScopeHandler _scopeRootProvider;

	public CalculatingScopeStateProvider(MDFServerScopeHandler scopeRootProvider) {
		this._scopeRootProvider = scopeRootProvider;
		// one scope cache per thread
		this._scopeCache = ThreadLocal.withInitial(() -> new MDFScopeCache(scopeRootProvider));
	}

	@Override
	public boolean isInScope(MDFObject mdfObject) {
		return _scopeCache.get().isInScope(mdfObject);
	}

	@Override
	public boolean isOutOfScopeNavigable(MDFObject mdfObject) {
		return _scopeCache.get().isOutOfScopeNavigable(mdfObject);
	}

	/**
	 * The returned closeable comes from the calling thread's own cache, so it affects only lookups
	 * made on that thread.
	 */
	public MDFAutoCloseable execWithScopeCacheEnabled() {
		return _scopeCache.get().execWithScopeCacheEnabled();
	}

	@Override
	public Collection<String> getAdditionalScopeRoots() {
		// With no active scope the result is an empty set, not null.
		IMDFScope activeScope = this._scopeRootProvider.getActiveScope();
		return activeScope != null ? activeScope.getAdditionalScopeRootsXmiIds() : Collections.emptySet();
	}
}
