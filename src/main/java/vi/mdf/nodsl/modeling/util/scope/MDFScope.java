/*
 * Represents a freely edited scope that keeps permanent and temporary roots together in one map
 * keyed by XMI id and tells them apart by MDFScopeRoot.isTemporary. The map is handed to the base
 * class as its live root map, and getScopeElements and getTemporaryScopeElements filter it on each
 * call. Removals enlist MDFRemoveFromScopeUndoAction when the package's handler is a client
 * handler. There is no scope definition, so the definition id set is always empty and the
 * initially loaded ids are the set given at construction.
 */
package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.dblayer.IDynamicLoadService;
import aquintos.mdf.scope.IMDFClientScopeHandler;
import aquintos.mdf.scope.IMDFScopeHandler;
import aquintos.mdf.scope.MDFScopeRoot;
import aquintos.utilities.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * This class defines the concept of a scope within the MDF.
 */
public class MDFScope extends AbstractMDFScope implements Cloneable {

    private String _scopeUUID;

    /**
     * Roots keyed by their XMI id; a later root with the same id replaces the earlier one.
     */
    private HashMap<String, MDFScopeRoot> _scopeRoots = new HashMap<>();

    /**
     * Returned as-is by getInitiallyLoadedScopeRootsXmiids; the short constructor supplies an
     * empty set.
     */
    private Set<String> _defaultScopeXmiids;

    private String _name;

	/**
	 * Starts with no roots, no default ids and an empty name, and loads through a new
	 * ScopeLoadService built on the given service.
	 */
	public MDFScope(final IInternalMDFOutermostPackage outermostPackage, final IDynamicLoadService service,
			final String scopeUUID) {
		this(outermostPackage, new ScopeLoadService(outermostPackage, service), scopeUUID, null, Collections.emptySet(),
				""); //$NON-NLS-1$
	}

    public MDFScope(final IInternalMDFOutermostPackage outermostPackage, IScopeLoadService scopeLoadService,
			final String scopeUUID, final Set<MDFScopeRoot> scopeRoots, final Set<String> defaultScopeXmiids,
			final String name) {
		super(outermostPackage, scopeLoadService);
        _scopeUUID = scopeUUID;
		// A null root set leaves the map empty. Collectors.toMap throws IllegalStateException if
		// two of the given roots share an XMI id.
		if (scopeRoots != null) {
			_scopeRoots.putAll(scopeRoots.stream().collect(Collectors.toMap(MDFScopeRoot::getXmiid, Function.identity())));
		}
		_defaultScopeXmiids = defaultScopeXmiids;
		_name = name;
    }

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public String getScopeUUID() {
		return _scopeUUID;
	}

	@Override
    public void addToScope(final MDFScopeRoot scopeRoot) {
		_scopeRoots.put(scopeRoot.getXmiid(), scopeRoot);
	}

	/**
	 * The force flag has no effect here, since temporary and permanent roots share one map.
	 */
	@Override
	public void addToScope(MDFScopeRoot scopeRoot, boolean forceAddToTemporaryScope) {
		addToScope(scopeRoot);
	}

	/**
	 * Returns true only when a root with that id was removed. The undo action records false as the
	 * force flag, so undo re-adds the root through the plain put.
	 */
	@Override
    public boolean removeScopeEntry(final String xmiid) {
        if (xmiid == null) {
            return false;
        }
        final MDFScopeRoot mdfScopeRoot = _scopeRoots.remove(xmiid);
        final IMDFScopeHandler scopeHandler = getOutermostPackage().getMdfScopeHandler();
        if (mdfScopeRoot != null && scopeHandler instanceof IMDFClientScopeHandler) {
            final IMDFClientScopeHandler mdfScopeHandler = (IMDFClientScopeHandler) scopeHandler;
            enlistUndoAction(new MDFRemoveFromScopeUndoAction(mdfScopeHandler, this, Collections.singleton(new Pair<>(mdfScopeRoot, false))));
        }
        if (mdfScopeRoot != null) {
            return true;
        }
        return false;
    }

    /**
     * The root map is cloned so the copy can add and remove roots on its own. HashMap.clone is
     * shallow, so both scopes share the MDFScopeRoot objects, and the name and default id set
     * remain shared references.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        final MDFScope clone = (MDFScope) super.clone();
        clone._scopeUUID = _scopeUUID;
        clone._scopeRoots = (HashMap<String, MDFScopeRoot>) _scopeRoots.clone();
        return clone;
    }

    /**
     * Returns a new set of every stored root, temporary or not, plus the additional roots.
     */
    @Override
    public Set<MDFScopeRoot> getAllScopeRoots() {
    	final HashSet<MDFScopeRoot> scopeElements = new HashSet<>(_scopeRoots.values());
        scopeElements.addAll(getAdditionalScopeRoots());
        return scopeElements;
    }

	@Override
	public Set<MDFScopeRoot> getScopeElements() {
		return _scopeRoots.values().stream().filter(((Predicate<MDFScopeRoot>) MDFScopeRoot::isTemporary).negate())
				.collect(Collectors.toSet());
	}

    @Override
	public Set<MDFScopeRoot> getTemporaryScopeElements() {
		return internalGetTemporaryScopeElementsStream().collect(Collectors.toSet());
	}

	@Override
	protected Stream<MDFScopeRoot> internalGetTemporaryScopeElementsStream() {
		return _scopeRoots.values().stream().filter(MDFScopeRoot::isTemporary);
	}

	/**
	 * Delegates to getScopeElementXmiids; there is no previous definition to report.
	 */
	@Override
	public Set<String> getOldScopeRoots() {
		return getScopeElementXmiids();
	}

	public Set<String> getInitiallyLoadedScopeRootsXmiids() {
        return _defaultScopeXmiids;
	}

	@Override
	public void clearRedundanciesInScopeDefinition(MDFOutermostPackage outermostPackage,
		MDFObject newElementInScope) {
		// The package's default scope ids are looked up once, and roots with those ids are kept.
		Set<String> defaultScopeXmiids = InitialScopeContentHelper.getDefaultScopeXMIIDs(outermostPackage);

        // Entries are collected before removeScopeEntry changes the map, so the map isn't changed
        // while its entry set is being streamed.
        List<Map.Entry<String, MDFScopeRoot>> collect =
                _scopeRoots.entrySet().stream().filter(e -> isRedundant(outermostPackage, newElementInScope, e.getValue(), defaultScopeXmiids))
                        .collect(Collectors.toList());
        for (Map.Entry<String, MDFScopeRoot> entry : collect) {
            removeScopeEntry(entry.getKey());
        }
	}

	/**
	 * Only temporary roots outside the default scope are redundant, and only when their loaded
	 * element lies below the newly scoped element; ids that resolve to no loaded element are kept.
	 */
	private boolean isRedundant(MDFOutermostPackage outermostPackage,
        MDFObject newElementInScope, MDFScopeRoot scopeRoot,
		Set<String> defaultScopeXmiids) {
			if (!scopeRoot.isTemporary()) {
				return false;
			}
			if (defaultScopeXmiids.contains(scopeRoot.getXmiid())) {
				return false;
			}
			MDFObject elementByXmiId = outermostPackage.getElementByXmiId(scopeRoot.getXmiid());
        if (elementByXmiId != null && MDFScopeUtil.isAncestorOf(newElementInScope, elementByXmiId)) {
				return true;
			}
			return false;
	}

	@Override
	public boolean isPredefined() {
		return false;
	}

	@Override
	public Set<String> getScopeDefinitionXmiids() {
		return Collections.emptySet();
	}

	public void setName(String name) {
		_name = name;
	}

	@Override
	public boolean isScopeRoot(String xmiid) {
        // Compares the id with each stored root's own getXmiid and with the additional root ids.
        if (!_scopeRoots.values().stream()
                .anyMatch(root -> root.getXmiid().equals(xmiid))
                && !getAdditionalScopeRootsXmiIds()
                        .contains(xmiid)) {
            return false;
        }
        return true;
    }

    @Override
    public void clearTemporaryScopeElementCollection() {
        // MDFScope stores temporary and active roots in the same collection. Therefore there is no way to just remove the temporary ones
    }

    /**
     * The live map holding both kinds of roots.
     */
    @Override
    protected Map<String, MDFScopeRoot> getScoopeRootMapInternal() {
        return _scopeRoots;
    }
}
