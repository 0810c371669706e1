/*
 * Represents a scope whose permanent roots come from an IScopeDefinition, with extra temporary
 * roots held in a map keyed by XMI id. Permanent roots are rebuilt from the definition's complete
 * filtered artifact ids on each call, so they change as soon as updateScope, setScopeDefinition or
 * replaceXmiids changes the definition. Only the temporary map is handed to the base class as its
 * live root map. updateScope diffs the old and new definitions, loads newly added artifacts and
 * unloads those no longer covered, and keeps the old definition visible to getOldScopeRoots while
 * it works. Removing a temporary root enlists an MDFRemoveFromScopeUndoAction so the removal can
 * be undone.
 */
package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.scope.ActiveScopeRoots;
import aquintos.mdf.scope.IMDFClientScopeHandler;
import aquintos.mdf.scope.IMDFPredefinedScope;
import aquintos.mdf.scope.IScopeDefinition;
import aquintos.mdf.scope.MDFScopeRoot;
import aquintos.utilities.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Predefined scope, which is defined by a {@link IScopeDefinition scope definition} and supports temporary scope
 * elements.
 */
public class MDFPredefinedScope extends AbstractMDFScope implements IMDFPredefinedScope {

    /**
     * Temporary roots keyed by XMI id; adding a root whose id is already present replaces the
     * earlier one. getScoopeRootMapInternal returns this same map, so the base class works on it
     * directly.
     */
    private final Map<String, MDFScopeRoot> _temporaryScopeElements = new HashMap<>();

    /**
     * Source of the permanent roots; the getters dereference it without a check, so it must be set
     * before any of them is called.
     */
    private IScopeDefinition _scopeDefinition;

    private String _scopeUUID;

    /**
     * Holds the replaced definition only while updateScope loads and unloads, so getOldScopeRoots
     * can still report the old artifacts; a finally block resets it to null.
     */
    private IScopeDefinition _oldScopeDefinition;


    public MDFPredefinedScope(IInternalMDFOutermostPackage outermostPackage, IScopeLoadService scopeLoadService,
        String scopeUUID, IScopeDefinition scopeDefinition) {
        super(outermostPackage, scopeLoadService);
        _scopeDefinition = scopeDefinition;
        _scopeUUID = scopeUUID;
    }

    @Override
    public String getName() {
        return _scopeDefinition.getName();
    }

    @Override
    public void addToScope(final MDFScopeRoot scopeRoot) {
    	addToScope(scopeRoot, false);
    }

	/**
	 * Only temporary roots are stored; permanent roots are ignored here because they come from the
	 * definition. Unless forced, a root whose element is already reachable from a current scope
	 * root is skipped, for example a child of a permanent artifact.
	 */
	@Override
	public void addToScope(MDFScopeRoot scopeRoot, boolean forceAddToTemporaryScope) {
		if (!scopeRoot.isTemporary()) {
			return;
		}
        if (forceAddToTemporaryScope || !alreadyIsInScope(scopeRoot)) {
            _temporaryScopeElements.put(scopeRoot.getXmiid(), scopeRoot);
        }
	}

    /**
     * An id that doesn't resolve to a loaded element counts as not in scope. Otherwise the element
     * is checked against all current roots: permanent, temporary and additional.
     */
    private boolean alreadyIsInScope(MDFScopeRoot scopeRoot) {
        MDFObject elementByXmiId = getOutermostPackage().getElementByXmiId(scopeRoot.getXmiid());
        if (elementByXmiId == null) {
            return false;
        }
        return MDFScopeUtil.isInScope(elementByXmiId, ActiveScopeRoots.build(MDFScopeRoot.getXmiids(getAllScopeRoots())));
    }

    /**
     * Builds fresh MDFScopeRoot objects from the definition's artifact ids on every call and
     * returns them in a new set.
     */
    @Override
    public Set<MDFScopeRoot> getScopeElements() {
        final Set<MDFScopeRoot> scopeRoots = new HashSet<>();

        final Collection<String> scopeArtifactXmiids = _scopeDefinition.getCompleteFilteredScopeArtifactXmiids();
        scopeRoots.addAll(scopeArtifactXmiids.stream()
                .map(xmiid -> new MDFScopeRoot(null, xmiid))
                .collect(Collectors.toSet()));

        return scopeRoots;
    }

    /**
     * Returns the live values view of the temporary map, so it reflects later additions and
     * removals, and removing from it removes from the map.
     */
    @Override
    public Collection<MDFScopeRoot> getTemporaryScopeElements() {
        return _temporaryScopeElements.values();
    }

    @Override
    protected Stream<MDFScopeRoot> internalGetTemporaryScopeElementsStream() {
        return getTemporaryScopeElements().stream();
    }

    @Override
    public void clearTemporaryScopeElementCollection() {
        _temporaryScopeElements.clear();
    }

    @Override
    public Set<String> getScopeDefinitionXmiids() {
        return getScopeDefinitions().stream()
                .map(IScopeDefinition::getScopeXmiId)
                .collect(Collectors.toSet());
    }

    /**
     * Returns the definition plus every sub-scope reached recursively, gathered in one set.
     */
    public Set<IScopeDefinition> getScopeDefinitions() {
        return getScopeDefinitions(_scopeDefinition);
    }

    private static Set<IScopeDefinition> getScopeDefinitions(final IScopeDefinition definition) {
        final Set<IScopeDefinition> scopeDefinitions = new HashSet<>();
        scopeDefinitions.add(definition);
        for (final IScopeDefinition subDefinition : definition.getSubScopes()) {
            scopeDefinitions.addAll(getScopeDefinitions(subDefinition));
        }
        return scopeDefinitions;
    }

    public Set<String> getInitiallyLoadedScopeRootsXmiids() {
        return InitialScopeContentHelper.getInitialScopeXMIIDs(getOutermostPackage());
    }

    @Override
    public String getScopeUUID() {
        return _scopeUUID;
    }

    /**
     * Only temporary roots can be removed here, and the method returns true whether or not the id
     * was present. The undo flag is computed after the removal, so it records whether the element
     * is still covered by other roots. Undo passes that flag as forceAddToTemporaryScope, so the
     * root comes back even when it is covered.
     */
    @Override
    public boolean removeScopeEntry(final String xmiid) {
        if (xmiid != null) {
            final MDFScopeRoot removed = _temporaryScopeElements.remove(xmiid);
            if (removed != null) {
                final IMDFClientScopeHandler mdfScopeHandler = (IMDFClientScopeHandler) getOutermostPackage()
                        .getMdfScopeHandler();
                enlistUndoAction(new MDFRemoveFromScopeUndoAction(mdfScopeHandler, this,
                        Collections.singleton(new Pair<>(removed, alreadyIsInScope(removed)))));
            }
        }
        return true;
    }

    /**
     * Renames ids inside the definition first, then lets the base class apply the same mapping.
     */
    @Override
    public void replaceXmiids(final Map<String, String> old2NewXmiids) {
        _scopeDefinition.replaceXmiids(old2NewXmiids);
        super.replaceXmiids(old2NewXmiids);
    }

    @Override
    public void clearRedundanciesInScopeDefinition(MDFOutermostPackage outermostPackage,
        MDFObject newElementInScope) {
        // Ids are collected first because removeScopeEntry changes the map, and removing while
        // streaming over its key set would throw ConcurrentModificationException. Each removal
        // enlists its own undo action.
        List<String> collect =
                _temporaryScopeElements.keySet().stream().filter(k -> isRedundant(outermostPackage, newElementInScope, k))
                        .collect(Collectors.toList());
        for (String xmiId : collect) {
            removeScopeEntry(xmiId);
        }
    }

    /**
     * A temporary root is redundant when its loaded element lies below the newly scoped element,
     * which already covers it; ids that resolve to no loaded element are kept.
     */
    private boolean isRedundant(MDFOutermostPackage outermostPackage, MDFObject newElementInScope, String xmiId) {
        MDFObject elementByXmiId = outermostPackage.getElementByXmiId(xmiId);
        if (elementByXmiId != null && MDFScopeUtil.isAncestorOf(newElementInScope, elementByXmiId)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isPredefined() {
        return true;
    }

    /**
     * Does nothing and returns OK when both definitions yield the same artifact id set.
     */
    @Override
    public IStatus updateScope(final IMDFClientScopeHandler scopeHandler, final IScopeDefinition scopeDefinition,
            final boolean isActiveScope, final IProgressMonitor monitor) {
        final Set<String> oldScopeArtifactsXmiids = new HashSet<>(_scopeDefinition.getCompleteFilteredScopeArtifactXmiids());
        final Set<String> newScopeArtifactsXmiids = new HashSet<>(scopeDefinition.getCompleteFilteredScopeArtifactXmiids());
        if (!oldScopeArtifactsXmiids.equals(newScopeArtifactsXmiids)) {
            enlistUndoAction(new UpdatePredefinedScopeDefinitionUndoAction(this, scopeDefinition, _scopeDefinition));

            // Captured before the temporary-scope cleanup below, so new artifacts that already
            // were temporary roots are left out of the load set.
            final Set<String> tempScopeRoots = getTemporaryScopeElementXmiids();

            // Worked example: old {A, B}, new {B, C}, with C on A's path to root. The new-only set
            // becomes {C}. removeScopeArtifactsToKeep first drops B, then drops A because C covers
            // it, which leaves nothing to unload.
            newScopeArtifactsXmiids.removeAll(oldScopeArtifactsXmiids);
            removeScopeArtifactsToKeep(oldScopeArtifactsXmiids, scopeDefinition);
            final Set<MDFScopeRoot> scopeRootsToLoad = newScopeArtifactsXmiids.stream()
                    .filter(xmiid -> !tempScopeRoots.contains(xmiid))
                    .map(xmiid -> new MDFScopeRoot(null, xmiid))
                    .collect(Collectors.toSet());
        	final SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
        	subMonitor.beginTask(aquintos.mdf.scope.Messages.getString("MDFPredefinedScope.updateScope"), 100); //$NON-NLS-1$
        	// Resolved only after removeScopeArtifactsToKeep has narrowed the old id set, so only
        	// elements the new definition no longer covers are unloaded.
        	final Set<Object> elementsToRemove = new HashSet<>(getOutermostPackage()
        			.getElementsByXMIID(oldScopeArtifactsXmiids));
        	removeActiveScopeElementsFromTemporaryScope(scopeHandler, newScopeArtifactsXmiids);
        	// The new definition is installed before loading, while the old one stays reachable
        	// through _oldScopeDefinition until the finally block.
        	_oldScopeDefinition = _scopeDefinition;
        	_scopeDefinition = scopeDefinition;
        	try {
        		// Loading gets 70 of the 100 ticks and unloading gets 30. If loading fails, its
        		// status is returned before any unloading, with the new definition already
        		// installed.
        		final IStatus status = addToScope(scopeRootsToLoad, isActiveScope, isActiveScope, true, subMonitor.split(70));
        		if (!status.isOK()) {
        			return status;
        		}
        		removeFromScope(scopeHandler, elementsToRemove, isActiveScope, subMonitor.split(30));
        	} finally {
        		_oldScopeDefinition = null;
        	}
        	if (isActiveScope) {
        		// Only the active scope records its root ids with the handler.
        		scopeHandler.setLastActiveScopeXMIIDs(getScopeElementXmiids());
        	}
        	subMonitor.done();
        }
        return Status.OK_STATUS; // no scope change is not an error
    }

    public void setScopeDefinition(final IScopeDefinition scopeDefinition) {
        _scopeDefinition = scopeDefinition;
    }

    /**
     * Changes the given set in place. Afterwards it holds only old ids that are absent from the
     * new definition, resolve to a loaded element, and have no element on their path to root that
     * is a new artifact.
     */
    private void removeScopeArtifactsToKeep(final Set<String> oldScopeArtifactsXmiids,
            final IScopeDefinition scopeDefinition) {
        final Collection<String> newScopeArtifacts = scopeDefinition.getCompleteFilteredScopeArtifactXmiids();
        oldScopeArtifactsXmiids.removeAll(newScopeArtifacts);
        for (final Iterator<String> iterator = oldScopeArtifactsXmiids.iterator(); iterator.hasNext();) {
            final String xmiid = iterator.next();
            final MDFObject oldScopeRoot = getOutermostPackage().getElementByXmiId(xmiid);
            if (oldScopeRoot == null ||
                oldScopeRoot.pathToRoot().anyMatch(element -> newScopeArtifacts.contains(element.getXMIID()))) {
                iterator.remove();
            }
        }
    }

    /**
     * Drops from the handler's active temporary scope the elements that have now become permanent
     * artifacts; a NullProgressMonitor means this step reports no progress.
     */
    private void removeActiveScopeElementsFromTemporaryScope(final IMDFClientScopeHandler scopeHandler,
            final Set<String> newScopeArtifactsXmiids) {
        final Collection<MDFObject> elementsInActiveTemporaryScope = scopeHandler.getElementsInActiveTemporaryScope();
        final Set<Object> collect = elementsInActiveTemporaryScope.stream()
                .filter(x -> newScopeArtifactsXmiids.contains(x.getXMIID())).collect(Collectors.toSet());
        removeFromScope(scopeHandler, collect, false, new NullProgressMonitor());
    }

    /**
     * During updateScope this returns the old definition's artifacts plus the temporary roots; at
     * any other time it returns only the temporary roots.
     */
    @Override
    protected Set<String> getOldScopeRoots() {
        final Set<String> result = new HashSet<>();
        result.addAll(_oldScopeDefinition != null ?
            _oldScopeDefinition.getCompleteFilteredScopeArtifactXmiids() : Collections.emptySet());
        result.addAll(getTemporaryScopeElementXmiids());
        return result;
    }

    /**
     * Returns a new set joining the definition roots, the temporary roots and the base class's
     * additional roots.
     */
    @Override
    public Set<MDFScopeRoot> getAllScopeRoots() {
        final Set<MDFScopeRoot> allScopeRoots = new HashSet<>(getScopeElements());
        allScopeRoots.addAll(getTemporaryScopeElements());
        allScopeRoots.addAll(getAdditionalScopeRoots());
        return allScopeRoots;
    }

    /**
     * True when the id matches a definition root, a temporary root or an additional root; the
     * definition roots are rebuilt on each call.
     */
    @Override
    public boolean isScopeRoot(String xmiid) {
        if (!getScopeElements().stream()
            .anyMatch(root -> root.getXmiid().equals(xmiid))
                && !getTemporaryScopeElements().stream()
                        .anyMatch(root -> root.getXmiid().equals(xmiid))
                && !getAdditionalScopeRootsXmiIds()
                        .contains(xmiid)) {
            return false;
        }
        return true;
    }

    /**
     * Exposes only the temporary map; definition roots are never stored in it.
     */
    @Override
    protected Map<String, MDFScopeRoot> getScoopeRootMapInternal() {
        return _temporaryScopeElements;
    }
}
