/*
 * Manages additional scope roots, which are elements kept loaded beyond the main scope roots of a
 * scope handler. The static methods add or remove such roots through the client scope handler.
 * Adding a root marks its loaded subtree in scope and drops nested roots that become redundant.
 * The instance methods decide whether an element is still needed by scope by recursing over its
 * instances, reuses, complex-type targets and parent, with a cache that breaks cycles. Elements
 * found not needed are removed as roots and replaced by proxies through an OSGi unload strategy.
 * The reuse boundary of the unloaded artifacts is then re-checked, which can unload further roots.
 */
package vi.mdf.nodsl.modeling.util.scope;

import aquintos.core.mm.container.MContainer;
import aquintos.log.Log;
import aquintos.mdf.AbstractMDFObjectProxy;
import aquintos.mdf.dblayer.IUnloadStrategy;
import aquintos.mdf.scope.ActiveScopeRoots;
import aquintos.mdf.scope.IMDFClientScopeHandler;
import aquintos.mdf.scope.IMDFScopeHandler;
import aquintos.mdf.scope.state.IScopeStateProvider;
import aquintos.utilities.service.IShortTermedServiceUse;
import aquintos.utilities.service.MandatoryOSGiServiceUse;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public class AdditionalScopeRootHelper
{
	/**
	 * Scope roots used by isInMainScope; taken from the scope handler unless passed in explicitly.
	 */
	private final ActiveScopeRoots _activeScopeRoots;

	/**
	 * Holder of two mutable hash sets, returned directly by the getters so callers fill them in
	 * place.
	 */
	public static class FindAdditionalScopeRootResult
	{
		private final Collection<MDFObject> _additionalScopeRoots;
		private final Collection<MDFObject> _toUnload;

		public FindAdditionalScopeRootResult()
		{
			_additionalScopeRoots = new HashSet<>();
			_toUnload = new HashSet<>();
		}

		public Collection<MDFObject> getAdditionalScopeRoots()
		{
			return _additionalScopeRoots;
		}

		public Collection<MDFObject> getArtifactsToUnload()
		{
			return _toUnload;
		}
	}

	/**
	 * Filled by internalCalculateAdditionalScopeRootsToUnload, which writes the fields directly;
	 * _rootsToUnload is not final because it is replaced by a set holding only the parent when all
	 * children are to be unloaded.
	 */
	public static class UnloadAdditionalScopeRootResult
	{
		private final Set<MDFObject> _additionalScopeRoots;
		private Set<MDFObject> _rootsToUnload;
		private final Set<MDFObject> _switchToNavigable;

		public UnloadAdditionalScopeRootResult()
		{
			_additionalScopeRoots = new HashSet<>();
			_rootsToUnload = new HashSet<>();
			_switchToNavigable = new HashSet<>();
		}

		public Set<MDFObject> getRootsToUnload()
		{
			return _rootsToUnload;
		}

		public Set<MDFObject> getAdditionalScopeRoots()
		{
			return _additionalScopeRoots;
		}

		public Set<MDFObject> getSwitchToNavigable()
		{
			return _switchToNavigable;
		}
	}

	/**
	 * CURRENTLY_BEING_CHECKED means the recursion came back to an element whose check has not
	 * finished, so its answer is not yet known; NOT_CHECKED means nothing is recorded.
	 */
	private enum NeededByScopeStatus
	{
		NEEDED,
		NOT_NEEDED,
		CURRENTLY_BEING_CHECKED,
		NOT_CHECKED
	}

	/**
	 * Combines the helper's long-lived map of decided results with an in-progress set that lives
	 * only as long as one isNeededByScope call.
	 */
	private static class NeededByScopeCache
	{
		private final Map<MDFObject, Boolean> _requiredByScope;
		private Set<MDFObject> _currentlyBeingChecked = new HashSet<>();

		public NeededByScopeCache(Map<MDFObject, Boolean> requiredByScope)
		{
			_requiredByScope = requiredByScope;
		}

		/**
		 * Recording a decision also clears the in-progress marker, so getStatus then reports the
		 * decided value.
		 */
		public void setStatus(MDFObject outOfScopeRoot, boolean neededByScope)
		{
			_requiredByScope.put(outOfScopeRoot, Boolean.valueOf(neededByScope));
			removeBeingChecked(outOfScopeRoot);
		}

		public void removeBeingChecked(MDFObject outOfScopeRoot)
		{
			_currentlyBeingChecked.remove(outOfScopeRoot);
		}

		public void addBeingChecked(MDFObject outOfScopeRoot)
		{
			_currentlyBeingChecked.add(outOfScopeRoot);
		}

		/**
		 * A decided result takes precedence over the in-progress marker; an element in neither
		 * reports NOT_CHECKED.
		 */
		public NeededByScopeStatus getStatus(MDFObject artifact)
		{
			Boolean neededByScope = _requiredByScope.get(artifact);
			if (neededByScope == null)
			{
				return (_currentlyBeingChecked.contains(artifact) ? NeededByScopeStatus.CURRENTLY_BEING_CHECKED : NeededByScopeStatus.NOT_CHECKED);
			}
			return (neededByScope.booleanValue() ? NeededByScopeStatus.NEEDED : NeededByScopeStatus.NOT_NEEDED);
		}
	}

	/**
	 * Caches hasRequiredReuses per version id; cleared at the start of each
	 * calculateAdditionalScopeRootsToUnload call.
	 */
	private final Map<String, Boolean> _requiredReuses = new HashMap<>();
	/**
	 * Decided needed-by-scope results, shared by every cache this helper creates and not cleared
	 * anywhere in this class.
	 */
	private final Map<MDFObject, Boolean> _requiredByScope = new HashMap<>();

	private final IInternalMDFOutermostPackage _outermost;
	private final List<INeededByScopeStatusProvider> _neededByScopeProviders;

	/**
	 * One rule for finding a reason to keep an artifact; each answers NEEDED, NOT_NEEDED or
	 * CURRENTLY_BEING_CHECKED.
	 */
	private interface INeededByScopeStatusProvider
	{
		NeededByScopeStatus determineNeededByScope(final MDFObject artifact, final NeededByScopeCache neededByScopeCache);
	}

	public AdditionalScopeRootHelper(IInternalMDFOutermostPackage outermost)
	{
		// Uses the scope handler's active scope roots at construction time.
		this(outermost, outermost.getMdfScopeHandler().getActiveScopeRootXmiids());
	}

	public AdditionalScopeRootHelper(IInternalMDFOutermostPackage outermost, ActiveScopeRoots activeScopeRoots)
	{
		// determineNeededByScope asks the providers in this order and stops at the first NEEDED,
		// so later rules run only when earlier ones found nothing.
		_neededByScopeProviders = Arrays.asList(this::hasNeededInstance, this::hasNeededReuse, this::hasNeededComplexType, this::hasNeededParent);

		_outermost = outermost;
		_activeScopeRoots = activeScopeRoots;
	}

	/**
	 * Creates an additional scope root for each element in the list. Additional scope roots
	 * inside the subtree of a new additional scope root are removed.
	 *
	 * @param outermost The outermost package
	 * @param additionalRoots The elements to become an additional scope root
	 * @param force whether elements that are already in scope also become additional scope roots
	 */
	public static void addAdditionalScopeRoots(IInternalMDFOutermostPackage outermost, Collection<String> additionalRoots, boolean force)
	{
		IMDFClientScopeHandler scopeHandler = ((IMDFClientScopeHandler) outermost.getMdfScopeHandler());
		// Scope is disabled for the whole block so elements outside the current scope can be
		// looked up and changed.
		try (MDFAutoCloseable outerScope = scopeHandler.execWithDisabledScope())
		{
			// Working set for the in-scope test: main roots plus the existing additional roots,
			// minus the requested ones, so a requested element does not count as in scope merely
			// because it is already listed.
			ActiveScopeRoots activeScopeRootXmiids = scopeHandler.getActiveScopeRootXmiids();
			activeScopeRootXmiids.getScopeRoots().addAll(scopeHandler.getAdditionalScopeRoots());
			activeScopeRootXmiids.getScopeRoots().removeAll(additionalRoots);

			Set<String> scopeRootsToRemove = new HashSet<>();
			Set<String> scopeRootsToAdd = new HashSet<>();
			for (String additionalRoot : additionalRoots)
			{
				// A null lookup means the element is not loaded; if a proxy exists, its id is
				// added as a root without touching any subtree.
				MDFObject elementByXmiId = outermost.getElementByXmiId(additionalRoot);
				if (elementByXmiId == null)
				{
					// this is a proxy
					// check it and add it to the scope
					AbstractMDFObjectProxy proxy = outermost.getProxy(additionalRoot);
					if (proxy != null)
					{
						scopeRootsToAdd.add(additionalRoot);
					}
					continue;
				}
				// Every loaded element of the subtree is marked in scope and its id queued for
				// removal, so roots nested inside become redundant; the element's own id is then
				// taken back out of the removal set.
				markTreeInScope(elementByXmiId, scopeRootsToRemove);
				scopeRootsToRemove.remove(additionalRoot);
				// Without force, an element already covered, e.g. lying under a main root, is not
				// added, although its subtree has already been marked and nested roots are still
				// removed.
				if (!force && MDFScopeUtil.isInScope(elementByXmiId, activeScopeRootXmiids))
				{
					continue;
				}
				scopeRootsToAdd.add(additionalRoot);
				// Adding it to the working set makes later requested elements inside this subtree
				// count as in scope in the same loop.
				activeScopeRootXmiids.add(additionalRoot);
				if (elementByXmiId.refImmediateComposite() != null)
				{
					MDFScopeUtil.markAsNavigable(elementByXmiId.refImmediateComposite());
				}
			}
			// New roots are registered before the redundant ones are removed.
			scopeHandler.addAdditionalScopeRoots(scopeRootsToAdd);
			removeAdditionalScopeRoots(outermost, scopeRootsToRemove);
		}
	}

	public static void removeAdditionalScopeRoot(final IInternalMDFOutermostPackage outermost, final String scopeRoot)
	{
		removeAdditionalScopeRoots(outermost, Collections.singleton(scopeRoot));
	}

	/**
	 * removes all additional scope roots in the subtree of the given element
	 * @param scopeRoot the root of the subtree
	 */
	public static void removeAdditionalScopeRootsInSubtree(final MDFObject scopeRoot)
	{
		// Descent stops at the first additional root found, so roots beneath it are not visited.
		if (isAdditionalScopeRoot(scopeRoot))
		{
			IInternalMDFOutermostPackage outermost = (IInternalMDFOutermostPackage) scopeRoot.mdfGetOutermostPackage();
			removeAdditionalScopeRoot(outermost, scopeRoot.getXMIID());
			return;
		}

		final Set<MDFObject> children = scopeRoot.mdfGetElementContents();
		for (MDFObject child : children)
		{
			removeAdditionalScopeRootsInSubtree(child);
		}
	}

	private static void removeAdditionalScopeRoots(IInternalMDFOutermostPackage outermost, final Collection<String> scopeRootsToRemove)
	{
		IMDFClientScopeHandler scopeHandler = ((IMDFClientScopeHandler) outermost.getMdfScopeHandler());
		scopeHandler.removeAdditionalScopeRoots(scopeRootsToRemove);
	}

	private void unloadRedundantAdditionalScopeRoots(final Collection<MDFObject> boundary)
	{
		// The unload recursion through unloadArtifacts ends here when a pass produced no boundary.
		if (boundary.isEmpty())
		{
			return;
		}
		// Removed artifacts are dropped, and the rest are narrowed to those currently registered
		// as additional scope roots.
		Set<String> boundaryOfReplace = boundary.stream().filter(artifact -> !artifact.refIsRemoved()).map(artifact -> artifact.getXMIID())
				.collect(Collectors.toSet());
		Collection<String> additionalScopeRoots = _outermost.getMdfScopeHandler().getAdditionalScopeRoots();
		boundaryOfReplace.retainAll(additionalScopeRoots);

		Collection<MDFObject> toUnload = new HashSet<>();
		for (String xmiId : boundaryOfReplace)
		{
			MDFObject scopeRootToCheck = _outermost.getElementByXmiId(xmiId);
			// Elements that are not loaded return null and are skipped.
			if (scopeRootToCheck != null && !isNeededByScope(scopeRootToCheck))
			{
				toUnload.add(scopeRootToCheck);
			}
		}
		// This calls back into unloadArtifacts, so unloading cascades across reuse boundaries
		// until a pass finds nothing more to unload.
		unloadAdditionalScopeRoot(toUnload);
	}

	/**
	 * removes the additional scope roots from the outermost and unloads related artifacts
	 * @param scopeRoots the additional scope roots to remove
	 */
	public void unloadAdditionalScopeRoot(final Collection<MDFObject> scopeRoots)
	{
		try (MDFAutoCloseable disableScope = _outermost.getMdfScopeHandler().execWithDisabledScope())
		{
			Set<MDFObject> toUnload = new HashSet<>();
			Collection<String> toRemove = new ArrayList<>();

			for (MDFObject scopeRoot : scopeRoots)
			{
				MDFObject scopeRootParent = scopeRoot.refImmediateComposite();
				// A root whose parent is flagged in scope stays loaded through the parent, so only
				// its registration is dropped.
				if (scopeRootParent != null && MDFScopeUtil.isInScopeFlagSet(scopeRootParent))
				{
					// parent is in scope: only remove the additional scope root, don't unload
					toRemove.add(scopeRoot.getXMIID());
					continue;
				}

				// Roots still needed by scope are left both registered and loaded.
				if (!isNeededByScope(scopeRoot))
				{
					toRemove.add(scopeRoot.getXMIID());
					// Instead of the root alone, the highest ancestor that can go with it is
					// unloaded; siblings already queued that this ancestor covers are taken out of
					// toUnload.
					toUnload.add(getParentToUnload(scopeRoot, toUnload));
				}
			}

			// Registrations are removed before the artifacts are replaced by proxies.
			removeAdditionalScopeRoots(_outermost, toRemove);

			unloadArtifacts(toUnload);
		}
	}

	public void unloadAdditionalScopeRootParent(final MDFObject mdfObject)
	{
		Collection<MDFObject> artifactsToUnload = new HashSet<>();
		// Starts at the element itself with no allowed child, so it is collected only if it has no
		// children; e.g. a childless leaf whose parent has only that leaf collects both and keeps
		// climbing.
		getParentPathToUnload(artifactsToUnload, mdfObject, null);
		unloadArtifacts(artifactsToUnload);
	}

	public void unloadNotNeededAdditionalScopeRoots(final Set<String> additionalScopeRootsToCheck)
	{
		// Without an active scope, nothing is unloaded.
		if (!_outermost.getMdfScopeHandler().isScopeActive())
		{
			// no active scope: nothing is unloaded
			return;
		}

		final Collection<MDFObject> toUnload = new HashSet<>();
		for (String xmiId : additionalScopeRootsToCheck)
		{
			MDFObject additionalScopeRoot = _outermost.getElementByXmiId(xmiId);
			if (additionalScopeRoot != null && !isNeededByScope(additionalScopeRoot))
			{
				toUnload.add(additionalScopeRoot);
			}
		}
		unloadAdditionalScopeRoot(toUnload);
	}

	private void unloadArtifacts(final Collection<MDFObject> artifactsToUnload)
	{
		// Unloading happens only when dynamic loading is active in the database; otherwise the
		// call does nothing.
		if (!artifactsToUnload.isEmpty() && _outermost.getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated())
		{
			try (IShortTermedServiceUse<IUnloadStrategy> unloadService = new MandatoryOSGiServiceUse<IUnloadStrategy>(AdditionalScopeRootHelper.class,
					IUnloadStrategy.class))
			{
				// The ids of objects this session holds exclusive or shared locks on are handed to
				// the unload strategy.
				Set<String> changedOrLockedXmiids = new HashSet<>(_outermost.getDB().getOwnExclusiveLockObjects().keySet());
				changedOrLockedXmiids.addAll(_outermost.getDB().getOwnSharedLockObjects().keySet());
				Set<MDFObject> boundary = new HashSet<>();
				for (MDFObject toUnload : artifactsToUnload)
				{
					// The reuses of each artifact form the boundary; they are collected before
					// replacement and re-checked afterwards, since the unloaded artifacts may have
					// been the only reason to keep them.
					boundary.addAll(MDFObjectUtil.getReUsesOfObject(toUnload, false));
				}
				unloadService.getService().replaceArtifactsWithProxies(artifactsToUnload, _outermost, changedOrLockedXmiids, boundary);
				unloadRedundantAdditionalScopeRoots(boundary);
			}
		}
	}

	public UnloadAdditionalScopeRootResult calculateAdditionalScopeRootsToUnload(final MDFObject scopeRoot)
	{
		// Only the reuse cache is reset here; needed-by-scope results in _requiredByScope carry
		// over.
		_requiredReuses.clear();
		return internalCalculateAdditionalScopeRootsToUnload(scopeRoot);
	}

	private UnloadAdditionalScopeRootResult internalCalculateAdditionalScopeRootsToUnload(MDFObject scopeRoot)
	{
		UnloadAdditionalScopeRootResult result = new UnloadAdditionalScopeRootResult();
		// A needed element is kept whole and reported as an additional scope root, so its subtree
		// is not examined.
		if (isNeededByScope(scopeRoot))
		{
			result._additionalScopeRoots.add(scopeRoot);
			return result;
		}
		Set<MDFObject> children = scopeRoot.mdfGetElementContents();
		for (MDFObject child : children)
		{
			UnloadAdditionalScopeRootResult childResult = internalCalculateAdditionalScopeRootsToUnload(child);

			// A child with no needed descendant is unloaded as a whole; otherwise the child's
			// roots, unload set and navigable set are merged in.
			if (childResult._additionalScopeRoots.isEmpty())
			{
				result._rootsToUnload.add(child);
			} else
			{
				result._additionalScopeRoots.addAll(childResult._additionalScopeRoots);
				result._rootsToUnload.addAll(childResult._rootsToUnload);
				result._switchToNavigable.addAll(childResult._switchToNavigable);
			}
		}

		// Example: children A and B both have no needed descendant, so the set is {A, B} and
		// becomes {scopeRoot}; a childless element also takes this branch because containsAll of
		// an empty set is true. Only direct children are compared, and grandchildren merged from a
		// child's result do not count.
		if (result._rootsToUnload.containsAll(children))
		{
			// It is possible that all children of the scope root are only needed in the
			// branch.
			// Then the scope root can be unloaded instead of the children
			result._rootsToUnload = new HashSet<>();
			result._rootsToUnload.add(scopeRoot);
		} else
		{
			// Some child keeps a needed descendant, so this element stays and is switched to
			// navigable.
			result._switchToNavigable.add(scopeRoot);
		}

		return result;
	}

	/**
	 * Collects the parent and its ancestors as long as they have no children other than the
	 * previously collected one
	 * @param pathToUnload the collected artifacts
	 * @param parent the artifact to check
	 * @param allowedChild the previously collected child, or null
	 */
	private static void getParentPathToUnload(Collection<MDFObject> pathToUnload, MDFObject parent, MDFObject allowedChild)
	{
		if (parent == null)
		{
			return;
		}
		Set<MDFObject> children = parent.mdfGetElementContents();
		// Example: parent P whose only child is the previously collected C is added, and the climb
		// continues to P's parent with P as the allowed child; a second child stops the climb.
		if (children.isEmpty() || (children.size() == 1 && allowedChild != null && children.contains(allowedChild)))
		{
			pathToUnload.add(parent);
			getParentPathToUnload(pathToUnload, parent.refImmediateComposite(), parent);
		}
	}

	/**
	 * Determines the topmost ancestor of the artifact that can be unloaded together with it
	 *
	 * @param artifact The artifact that is to be replaced by a proxy
	 * @param toUnload The collection that keeps track of all artifacts that should be replaced by proxies
	 * @return The artifact to unload
	 */
	private static MDFObject getParentToUnload(final MDFObject artifact, final Set<MDFObject> toUnload)
	{
		// A top-level artifact has no ancestor to absorb it and is unloaded itself.
		MDFObject parent = artifact.refImmediateComposite();
		if (parent == null)
		{
			return artifact;
		}
		Set<MDFObject> children = parent.mdfGetElementContents();
		// A parent whose only child is this artifact is unloaded in its place, and the climb
		// continues.
		if (children.isEmpty() || (children.size() == 1 && children.contains(artifact)))
		{
			return getParentToUnload(parent, toUnload);
		}

		boolean allChildrenToUnload = true;
		for (MDFObject mdfObject : children)
		{
			// A sibling does not block climbing if it is the artifact itself, is already queued,
			// or is one of the parent's authority-relevant children.
			if (mdfObject != artifact && !toUnload.contains(mdfObject) && !artifact.mdfGetOutermostPackage().getAuthorityProvider()
					.getAuthorityRelevantChildren(parent).contains(mdfObject))
			{
				allChildrenToUnload = false;
				break;
			}
		}
		if (allChildrenToUnload)
		{
			// Queued siblings are dropped because unloading the parent covers them.
			toUnload.removeAll(children);
			return getParentToUnload(parent, toUnload);
		}
		else
		{
			return artifact;
		}
	}

	public boolean isNeededByScope(final MDFObject outOfScopeRoot)
	{
		// Each call gets a fresh in-progress set, while decided results go into the shared map.
		final NeededByScopeCache cache = new NeededByScopeCache(_requiredByScope);
		NeededByScopeStatus isNeeded = getNeededByScopeStatus(outOfScopeRoot, cache);
		if (isNeeded == NeededByScopeStatus.NEEDED)
		{
			return true;
		}
		return false;
	}

	private NeededByScopeStatus getNeededByScopeStatus(MDFObject outOfScopeRoot, NeededByScopeCache neededByScopeCache)
	{
		// An in-progress status is returned as is, which ends a cycle instead of recursing
		// forever.
		NeededByScopeStatus status = neededByScopeCache.getStatus(outOfScopeRoot);
		if (status != NeededByScopeStatus.NOT_CHECKED)
		{
			return status;
		}

		final NeededByScopeStatus isNeeded = determineNeededByScope(outOfScopeRoot, neededByScopeCache);
		// Undecided results are not stored, and the element stays marked in progress for the rest
		// of this call; at the top level such a result makes isNeededByScope return false.
		if (isNeeded != NeededByScopeStatus.CURRENTLY_BEING_CHECKED)
		{
			neededByScopeCache.setStatus(outOfScopeRoot, isNeeded == NeededByScopeStatus.NEEDED);
		}

		return isNeeded;
	}

	private NeededByScopeStatus determineNeededByScope(MDFObject outOfScopeRoot, NeededByScopeCache neededByScopeCache)
	{
		// Elements in the main scope are needed without being marked or running any provider.
		if (isInMainScope(outOfScopeRoot))
		{
			return NeededByScopeStatus.NEEDED;
		}

		neededByScopeCache.addBeingChecked(outOfScopeRoot);

		boolean unknownExists = false;
		for (INeededByScopeStatusProvider neededByScopeProvider : _neededByScopeProviders)
		{
			final NeededByScopeStatus needStatus = neededByScopeProvider.determineNeededByScope(outOfScopeRoot, neededByScopeCache);
			if (needStatus == NeededByScopeStatus.CURRENTLY_BEING_CHECKED)
			{
				unknownExists = true;
			} else if (needStatus == NeededByScopeStatus.NEEDED)
			{
				return NeededByScopeStatus.NEEDED;
			}
		}
		// Example: A's parent B has an instance reference back to A; checking A reaches B, B meets
		// A in progress and returns CURRENTLY_BEING_CHECKED, and without another reason A ends
		// undecided and counts as not needed.
		return unknownExists ? NeededByScopeStatus.CURRENTLY_BEING_CHECKED : NeededByScopeStatus.NOT_NEEDED;
	}

	private NeededByScopeStatus hasNeededParent(final MDFObject artifact, NeededByScopeCache neededByScopeCache)
	{
		final MDFObject parent = artifact.refImmediateComposite();
		if (parent == null)
		{
			return NeededByScopeStatus.NOT_NEEDED;
		}

		return getNeededByScopeStatus(parent, neededByScopeCache);
	}

	private NeededByScopeStatus hasNeededInstance(final MDFObject artifact, NeededByScopeCache neededByScopeCache)
	{
		// Follows the artifact's INSTANCE_OF references; the artifact is needed if any element
		// reached through them is needed.
		final Iterable<MDFReference> references = artifact.mdfReferences(MDFReferenceIteratorKind.INSTANCE_OF, false);
		boolean unknownExists = false;
		for (MDFReference reference : references)
		{
			for (final MDFObject instance : reference)
			{
				final NeededByScopeStatus neededStatus = getNeededByScopeStatus(instance, neededByScopeCache);
				if (neededStatus == NeededByScopeStatus.CURRENTLY_BEING_CHECKED)
				{
					unknownExists = true;
				} else if (neededStatus == NeededByScopeStatus.NEEDED)
				{
					return neededStatus;
				}
			}
		}
		return unknownExists ? NeededByScopeStatus.CURRENTLY_BEING_CHECKED : NeededByScopeStatus.NOT_NEEDED;
	}

	private NeededByScopeStatus hasNeededReuse(final MDFObject artifact, NeededByScopeCache neededByScopeCache)
	{
		boolean unknownExists = false;
		// Reuses count only for artifacts that are checked out.
		if (!isCheckedOut(artifact))
		{
			return NeededByScopeStatus.NOT_NEEDED;
		}
		final Set<MDFObject> reUsesOfObject = MDFObjectUtil.getReUsesOfObject(artifact, false);
		for (final MDFObject reuse : reUsesOfObject)
		{
			NeededByScopeStatus needStatus = getNeededByScopeStatus(reuse, neededByScopeCache);
			if (needStatus == NeededByScopeStatus.CURRENTLY_BEING_CHECKED)
			{
				unknownExists = true;
			} else if (needStatus == NeededByScopeStatus.NEEDED)
			{
				return needStatus;
			}
		}
		return unknownExists ? NeededByScopeStatus.CURRENTLY_BEING_CHECKED : NeededByScopeStatus.NOT_NEEDED;
	}

	public boolean hasRequiredReuses(final MDFObject scopeRoot)
	{
		if (!isCheckedOut(scopeRoot))
		{
			return false;
		}
		// Caches per version id; an element that is not checked out returns false without using
		// the cache.
		return _requiredReuses.computeIfAbsent(scopeRoot.mdfGetVersionID(), id -> isNeededByScope(scopeRoot)).booleanValue();
	}

	private static boolean isCheckedOut(final MDFObject scopeRoot)
	{
		// An element that is not a container root takes the checkout state of its container's
		// root; if there is none, an error is logged and the element's own state is used.
		if (!scopeRoot.mdfIsMDFContainerRoot())
		{
			final MContainer<?> container = scopeRoot.mdfGetMDFContainer();
			if (container != null && container.mdfGetRoot() != null)
			{
				return ((GMDObject) container.mdfGetRoot()).isCheckedout();
			} else
			{
				Log.errorMessage("NVO with uuid {0} and xmiid {1} has no associated versioned artifact, additional scope root calculation may be inaccurate",
						scopeRoot.getUUID(), scopeRoot.getXMIID());
			}
		}
		return ((GMDObject) scopeRoot).isCheckedout();
	}

	/**
	 * Asks the scope state provider of the element's outermost package.
	 */
	private static boolean isInScope(MDFObject mdfObject)
	{
		final IScopeStateProvider scopeStateProvider = mdfObject.mdfGetOutermostPackage().getMdfScopeHandler().getScopeStateProvider();
		return scopeStateProvider.isInScope(mdfObject);
	}

	private NeededByScopeStatus hasNeededComplexType(final MDFObject artifact, NeededByScopeCache neededByScopeCache)
	{
		// Boolean.getBoolean is false unless the system property is set to true, so by default
		// this rule never finds a need.
		if (!Boolean.getBoolean("loadStoInstances"))
		{
			return NeededByScopeStatus.NOT_NEEDED;
		}
		boolean unknownExists = false;
		final Iterable<MDFReference> references = artifact.mdfReferences(MDFReferenceIteratorKind.TYPE_OF, false);
		for (MDFReference reference : references)
		{
			// Only TYPE_OF references to a complex-type target or with a structure-sync relation
			// are followed.
			if (reference.getRelationInfo().isToTargetComplexType() || reference.getRelationInfo().isStructureSyncRelation())
			{
				for (MDFObject target : reference)
				{
					NeededByScopeStatus needStatus = getNeededByScopeStatus(target, neededByScopeCache);
					if (needStatus == NeededByScopeStatus.CURRENTLY_BEING_CHECKED)
					{
						unknownExists = true;
					} else if (needStatus == NeededByScopeStatus.NEEDED)
					{
						return needStatus;
					}
				}
			}
		}
		return unknownExists ? NeededByScopeStatus.CURRENTLY_BEING_CHECKED : NeededByScopeStatus.NOT_NEEDED;
	}

	public Set<MDFObject> findAdditionalScopeRootsInSubtree(final MDFObject mdfObject)
	{
		Set<MDFObject> result = new HashSet<>();
		findAdditionalScopeRootsInSubtree(mdfObject, result);
		return result;
	}

	/**
	 * Compares the element's XMI ID with the registered additional roots.
	 */
	public static boolean isAdditionalScopeRoot(MDFObject artifact)
	{
		IMDFScopeHandler scopeHandler = artifact.mdfGetOutermostPackage().getMdfScopeHandler();
		Collection<String> additionalScopeRoots = scopeHandler.getAdditionalScopeRoots();
		return additionalScopeRoots.contains(artifact.getXMIID());
	}

	public static boolean isInAdditionalScopeRootHierarchy(final MDFObject artifact)
	{
		// True when any element on the artifact's path to root is a registered additional root.
		return artifact.pathToRoot().anyMatch(AdditionalScopeRootHelper::isAdditionalScopeRoot);
	}

	/**
	 * Walks upward and returns the nearest registered root, or null once an element is out of
	 * scope or the top is passed.
	 */
	public static MDFObject findAdditionalScopeRootsInHierarchy(final MDFObject artifact)
	{
		if (artifact == null)
		{
			return null;
		}
		if (!isInScope(artifact))
		{
			return null;
		}
		if (isAdditionalScopeRoot(artifact))
		{
			return artifact;
		}

		return findAdditionalScopeRootsInHierarchy(artifact.refImmediateComposite());
	}

	/**
	 * Stops descending at the first needed element, so needed elements nested below it are not
	 * reported separately.
	 */
	private void findAdditionalScopeRootsInSubtree(final MDFObject mdfObject, final Collection<MDFObject> result)
	{
		if (isNeededByScope(mdfObject))
		{
			result.add(mdfObject);
			return;
		}
		for (MDFObject child : mdfObject.mdfGetElementContents())
		{
			findAdditionalScopeRootsInSubtree(child, result);
		}
	}

	/**
	 * Both the scope state provider and the active main scope roots must accept the artifact.
	 */
	public boolean isInMainScope(final MDFObject artifact)
	{
		if (!isInScope(artifact))
		{
			return false;
		}
		return MDFScopeUtil.isInScope(artifact, _activeScopeRoots);
	}

	/**
	 * Only loaded contents are walked, so unloaded children are neither marked nor queued; each
	 * visited id, including the starting one, is added to the given set.
	 */
	private static void markTreeInScope(MDFObject elementByXmiId, Set<String> additionalScopeRoots)
	{
		((GMDObject) elementByXmiId).setInScope(true);
		((GMDObject) elementByXmiId).setOutOfScopeNavigable(false);
		additionalScopeRoots.add(elementByXmiId.getXMIID());
		final Set<MDFObject> children = elementByXmiId.mdfGetLoadedElementContents();
		for (MDFObject child : children)
		{
			markTreeInScope(child, additionalScopeRoots);
		}
	}

}
