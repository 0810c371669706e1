/*
 * Answers whether a model object is in the active scope, meaning it or a composite ancestor is an
 * active scope root, and whether an out-of-scope object is navigable. While a handle from
 * execWithScopeCacheEnabled is open, answers, the root set and the navigable pass are memoized.
 * While caching is off, every query recomputes and refetches the roots.
 */
package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.scope.ActiveScopeRoots;
import aquintos.mdf.scope.IScopeRootProvider;

import java.util.HashMap;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public class MDFScopeCache {
	private IScopeRootProvider _scopeRootProvider;
	private ActiveScopeRoots _activeScopeRoots;
	private boolean _navigablesCalculated;

	public MDFScopeCache(IScopeRootProvider scopeRootProvider) {
		_scopeRootProvider = scopeRootProvider;
	}

	/**
	 * Handles nest: each one saves the prior flag and restores it on close, so only the outermost
	 * open/close pair clears the cache.
	 */
	public MDFAutoCloseable execWithScopeCacheEnabled() {
		return new MDFAutoCloseable() {
			boolean _oldValue;
			{
				_oldValue = _cacheEnabled;
				if (!_cacheEnabled) {
					clear();
				}
				_cacheEnabled = true;
			}

			@Override
			public void close() {
				_cacheEnabled = _oldValue;
				if (!_cacheEnabled) {
					clear();
				}
			}

			private void clear() {
				_cache = new HashMap<>();
				_activeScopeRoots = null;
				_navigablesCalculated = false;
			}
		};
	}

	private static class ScopeCacheEntry {
		private Boolean _inScope;
		private Boolean _navigable;
	}

	/**
	 * Keyed by the objects themselves; a null field in an entry means the answer is not computed
	 * yet.
	 */
	private HashMap<MDFObject, ScopeCacheEntry> _cache = new HashMap<>();
	private boolean _cacheEnabled = false;

	public boolean isInScope(MDFObject object) {
		if (!_cacheEnabled) {
			return internalIsInScope(object);
		}
		ScopeCacheEntry cacheEntry = getCacheEntry(object);
		if (cacheEntry._inScope != null) {
			return cacheEntry._inScope;
		}
		cacheEntry._inScope = internalIsInScope(object);
		return cacheEntry._inScope;
	}

	private ActiveScopeRoots getActiveScopeRoots() {
		if (_cacheEnabled) {
			if (_activeScopeRoots == null) {
				_activeScopeRoots = _scopeRootProvider.getActiveScopeRootXmiids();
			}
			return _activeScopeRoots;
		} else {
			return _scopeRootProvider.getActiveScopeRootXmiids();
		}
	}

	public boolean isOutOfScopeNavigable(MDFObject object) {
		if (!_cacheEnabled) {
			return internalIsOutOfScopeNavigable(object);
		}
		// The first query after enabling runs one pass that marks the composite ancestors of every
		// active root; afterwards any unmarked object counts as not navigable.
		if (!_navigablesCalculated) {
			calcAllOutOfScopeNavigable(object.mdfGetOutermostPackage());
		}
		ScopeCacheEntry cacheEntry = getCacheEntry(object);
		if (cacheEntry._navigable != null) {
			return cacheEntry._navigable;
		}
		return false;
	}

	private void calcAllOutOfScopeNavigable(MDFOutermostPackage outermost) {
		// Scope and authority checks are suspended so roots and their parents resolve even when
		// they would be hidden.
		try (MDFAutoCloseable ac = outermost.getMdfScopeHandler().execWithDisabledScope();
				MDFAutoCloseable ac2 = ((IInternalMDFOutermostPackage) outermost)
						.execWithAuthorityManagementDisabled()) {
			for (String xmiId : getActiveScopeRoots()) {
				MDFObject scopeRoot = outermost.getElementByXmiId(xmiId);
				if (scopeRoot != null) {
					// Marking starts at the root's parent, so a root is navigable only if it is
					// also an ancestor of another root.
					markPathAsNavigable(scopeRoot.refImmediateComposite());
				}
			}
		}
		_navigablesCalculated = true;
	}

	private void markPathAsNavigable(MDFObject artifact) {
		if (artifact == null) {
			return;
		}
		ScopeCacheEntry cacheEntry = getCacheEntry(artifact);
		// An already-marked ancestor means the chain above it was marked by an earlier root, so
		// the walk stops.
		if (cacheEntry._navigable != null && cacheEntry._navigable == true) {
			return;
		}
		cacheEntry._navigable = true;
		markPathAsNavigable(artifact.refImmediateComposite());
	}

	protected boolean internalIsOutOfScopeNavigable(MDFObject object) {
		return MDFScopeUtil.isOutOfScopeNavigable(object, getActiveScopeRoots());
	}

	protected boolean internalIsInScope(MDFObject object) {
		MDFObject parent = object.refImmediateComposite();
		// Recurses up the composite chain. For example, with C under B under root A, C asks B, B
		// asks A, and A matches its own XMIID; with caching on, B's answer is stored for its
		// siblings.
		if (parent != null && isInScope(parent)) {
			return true;
		} else {
			return getActiveScopeRoots().contains(object.getXMIID());
		}
	}

	private ScopeCacheEntry getCacheEntry(MDFObject object) {
		return _cache.computeIfAbsent(object, o -> new ScopeCacheEntry());
	}
}
