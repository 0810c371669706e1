package vi.mdf.nodsl.modeling.util.scope;

import aquintos.log.Log;
import aquintos.log.progress.IChildProgressMonitor;
import aquintos.log.progress.IChildProgressMonitorManager;
import aquintos.mdf.dblayer.IDynamicLoadService;
import aquintos.mdf.dblayer.IUnloadStrategy;
import aquintos.mdf.dblayer.NullDynamicLoadService;
import aquintos.mdf.exception.DynamicLoadException;
import aquintos.mdf.scope.ActiveScopeRoots;
import aquintos.mdf.scope.IMDFClientScopeHandler;
import aquintos.mdf.scope.IMDFScope;
import aquintos.mdf.scope.MDFScopeRoot;
import aquintos.utilities.collections.HashSet;
import aquintos.utilities.status.ResultStatus;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.authority.IUnfilteredArtifactsAccess;
import vi.mdf.nodsl.modeling.util.event.MDFObjectProxyCollector;
import vi.status.nodsl.base.IResultStatus;

public class ScopeLoadService implements IScopeLoadService {
	private final IInternalMDFOutermostPackage _outermostPackage;
	private final IDynamicLoadService _dynamicLoadService;
	private final ScopeUnloader _scopeUnloader;

	/**
	 * Creates a new instance of the ScopeLoadService.
	 * 
	 * @param outermostPackage - The {@link IInternalMDFOutermostPackage}.
	 * @param dynamicLoadService - An implementation of the {@link IDynamicLoadService}.
	 */
	public ScopeLoadService(final IInternalMDFOutermostPackage outermostPackage, final IDynamicLoadService dynamicLoadService) {
		_dynamicLoadService = dynamicLoadService;
		_outermostPackage = outermostPackage;
		_scopeUnloader = new ScopeUnloader(outermostPackage, dynamicLoadService);
	}

	@Override
	@SneakyThrows
	public IResultStatus<Set<MDFScopeRoot>> unloadAndLoadScopeArtifacts(final IUnloadStrategy unloadStrategy, final IMDFClientScopeHandler scopeHandler, final IMDFScope scopeToLoad, boolean scopeSwitch, final IChildProgressMonitorManager managedMonitor) {
		// Scope filtering and authority management stay off for the whole operation. loadScope
		// re-enables only the scope, and only while loading.
		try (MDFAutoCloseable disabledScope = scopeHandler.execWithDisabledScope();
			MDFAutoCloseable authorityManagementDisabled = _outermostPackage.execWithAuthorityManagementDisabled()) {

			final Collection<String> scopeRootsOfLastActiveScope = scopeHandler.getLastActiveScopeXMIIDs();
			// False when the last scope was empty or when any of its roots no longer resolves. In
			// that case additional roots are cleared and everything outside the new scope is
			// unloaded, instead of only the old roots.
			boolean previousScopeRootsExisting = !scopeRootsOfLastActiveScope.isEmpty() && !containsMissingScopeRoot(scopeRootsOfLastActiveScope);

			Set<String> scopeRootsToRetain = getScopeRootsToRetain(scopeToLoad.getScopeElementXmiids(), scopeRootsOfLastActiveScope);
			final Set<String> scopeRootsToUnload = new HashSet<>(scopeRootsOfLastActiveScope);
			scopeRootsToUnload.removeAll(scopeRootsToRetain);
			// Initial scope XMIIDs are added only after scopeRootsToUnload was computed, so they
			// never affect which old roots are unloaded. They only count as retained for loading
			// and unloading below.
			scopeRootsToRetain.addAll(InitialScopeContentHelper.getInitialScopeXMIIDs(_outermostPackage));

			// A copy is taken before clearAdditionalScopeRoots below, so the later re-add still
			// works from the previous list.
			Collection<String> additionalSCopeRootsOfLastActiveScope = new HashSet<String>(scopeHandler.getLastActiveAdditionalScopeRoots());
			Collection<String> artifactsWithoutScopeFlag = new HashSet<String>();

			// With scopeSwitch false, this call can remove entries from scopeRootsToRetain:
			// retained roots whose subtree still holds proxies are dropped from it and their
			// proxies are loaded instead. The unloader below and loadScope therefore see the
			// reduced set. It must run after scopeRootsToUnload is taken from the unreduced set.
			final Set<String> scopeRootsToLoadXmiids = calculateScopeRootsToLoad(scopeToLoad, scopeRootsToRetain, scopeSwitch);

			// Flag handling and unloading run with dynamic loading off.
			try (MDFAutoCloseable disabledLoad = _outermostPackage.execWithDynamicLoadDisabled()) {
				// Without existing roots of the last active scope, everything outside the new scope is unloaded
				handleArtifactsWithoutScopeFlag(artifactsWithoutScopeFlag);
				if (previousScopeRootsExisting) {
					_scopeUnloader.unloadOldScopeRoots(unloadStrategy, scopeRootsToUnload, scopeRootsToRetain, _outermostPackage, managedMonitor);
				} else {
					scopeHandler.clearAdditionalScopeRoots();
					_scopeUnloader.unloadNonScopeRoots(unloadStrategy, scopeToLoad, managedMonitor);
				}
			}

			// The parent monitor gets 10 units. Of the 100 sub-units, 90 go to the load and 10 are
			// worked at the end. If nothing is loaded, only those 10 are reported.
			final IChildProgressMonitor loadScope = managedMonitor.getNextChildProgressmonitor(Messages.getString("ScopeLoadService.subtask.loadArtifacts"), 10);
			final SubMonitor subMon = SubMonitor.convert(loadScope, 100);
			// Load scope
			IStatus status = loadScope(scopeHandler, scopeRootsToRetain, scopeRootsToLoadXmiids, subMon);
			// On failure the method returns before additional roots are re-added, before changed
			// and locked artifacts are marked, and before loadScope.done().
			if (!status.isOK()) {
				return ResultStatus.createResultStatus(status);
			}
			// Keep some artifacts which are (partially) needed by the scope
			// or whose scope membership is unknown
			// At this point, some elements from scopeRootsOfLastActiveScope might have been loaded again
			if (previousScopeRootsExisting || !scopeSwitch) {
				// Skipped only for a scope switch without resolvable previous roots, where the
				// additional roots were already cleared.
				addAdditionalScopeRootsToRetain(additionalSCopeRootsOfLastActiveScope, artifactsWithoutScopeFlag, unloadStrategy);
			}

			// changed and locked artifacts which are not part of the scope now are marked as navigable
			markChangedAndLockedAsNaviagable(unloadStrategy, scopeHandler.getActiveScopeRootXmiids());

			subMon.worked(10);
			loadScope.done();

			// The returned roots carry only the XMIID, and the first argument is null.
			final Set<MDFScopeRoot> ret = scopeRootsToLoadXmiids.stream()
					.map(xmiid -> new MDFScopeRoot(null, xmiid))
					.collect(Collectors.toSet());
			return ResultStatus.createResultStatus(status, ret);
		}

	}

	/**
	 * Loads the given scope roots with the scope enabled and marks them as in scope if loading succeeded.
	 * 
	 * @param scopeHandler
	 * @param scopeRootsToRetain
	 * @param scopeRootsToLoadXmiids
	 * @param subMon
	 * @return the status of the load
	 */
	@SneakyThrows
	private IStatus loadScope(final IMDFClientScopeHandler scopeHandler, final Set<String> scopeRootsToRetain, final Set<String> scopeRootsToLoadXmiids, final SubMonitor subMon) {
		// Nothing to load
		if (scopeRootsToLoadXmiids.isEmpty()) {
			return Status.OK_STATUS;
		}

		IStatus status;
		try (MDFAutoCloseable enableScope = scopeHandler.execWithEnabledScope()) {
			status = getDynamicLoadService().loadScopeByXmiids(null, scopeRootsToLoadXmiids, scopeRootsToRetain, false, true, subMon.split(90));
		} catch (DynamicLoadException e) {
			Log.logException("Failed to load scope artifacts", e);
			// A DynamicLoadException is logged and returned as a failed status, so nothing is
			// marked as in scope.
			return ResultStatus.createResultStatus(e.getStatus(), Collections.emptySet());
		}
		if (status.isOK()) {
			markScopeRootsAsInScope(scopeHandler, scopeRootsToLoadXmiids);
		}
		return status;
	}

	/**
	 * Starting from the scope roots to load, all children are (re)marked as belonging to the scope.
	 * Additionally the parents are set to navigable to allow navigation.
	 * 
	 * @param scopeHandler
	 * @param scopeRootsToLoadXmiids
	 */
	@SneakyThrows
	private void markScopeRootsAsInScope(final IMDFClientScopeHandler scopeHandler, final Set<String> scopeRootsToLoadXmiids) {
		// The marking is done for all threads without dynamic loading, authority checks or the
		// scope filter.
		try (final MDFAutoCloseable disabledLoadAllThreads = _outermostPackage.execWithDynamicLoadDisabledForAllThreads();
				final MDFAutoCloseable disabledAuthorityManagement = _outermostPackage.execWithAuthorityManagementDisabled();
				final MDFAutoCloseable disabledActiveScope = _outermostPackage.getMdfScopeHandler().execWithDisabledScope()) {
			final ActiveScopeRoots activeScopeRootXmiids = scopeHandler.getActiveScopeRootXmiids();
			for (final String xmiId : scopeRootsToLoadXmiids) {
				final MDFObject scopeRoot = _outermostPackage.getElementByXmiId(xmiId);
				if (scopeRoot != null) {
					TreeInScopeMarker.markTreeAsInScope(scopeHandler, scopeRoot, null);
					final MDFObject parent = scopeRoot.refImmediateComposite();
					// Only the immediate parent is marked navigable, not higher ancestors.
					if (parent != null && !MDFScopeUtil.isInScope(parent, activeScopeRootXmiids)) {
						// parent is not part of the scope; nevertheless mark as navigable
						MDFScopeUtil.markAsNavigable(parent);
					}
				}
			}
		}
	}

	/**
	 * Collects the artifacts that are neither in scope nor navigable. Those inside the scope hierarchy are marked as in scope,
	 * those locked by the current user are marked as navigable. The XMIIDs of the remaining ones are added to the given collection.
	 * 
	 * @param artifactsWithoutScopeFlag - A {@link Collection} receiving the XMIIDs of the artifacts whose scope membership is unknown.
	 */
	private void handleArtifactsWithoutScopeFlag(Collection<String> artifactsWithoutScopeFlag) {
		// Matching artifacts are collected first and their flags are changed afterwards, outside
		// the unfiltered iteration.
		Collection<MDFObject> artifacts = new ArrayList<MDFObject>();
		((IUnfilteredArtifactsAccess) _outermostPackage).forEachArtifactUnfiltered(candidate -> {
			// Every MDFObject reaching this point is cast to GMDObject.
			if (!(candidate instanceof MDFObject))
				return;
			if (!((GMDObject) candidate).isInScope() && !((GMDObject) candidate).isOutOfScopeNavigable()) {
				artifacts.add((MDFObject) candidate);
			}
		});

		Iterator<MDFObject> it = artifacts.iterator();
		while (it.hasNext()) {
			final MDFObject artifact = it.next();
			if (isInScopeHierarchy(artifact)) {
				it.remove();
				artifact.setInScope(true);
			} else if (artifact.refIsLockedByCurrentUser() || artifact.refIsSharedLockedByCurrentUser()) {
				it.remove();
				((GMDObject) artifact).setOutOfScopeNavigable(true);
			}
		}

		for (MDFObject artifact : artifacts) {
			artifactsWithoutScopeFlag.add(artifact.getXMIID());
		}
	}

	/**
	 * Recursively checks if a {@link MDFObject} or any of its parents are in-scope Returns as fast as possible for performance reasons.
	 * 
	 * @param mdfObject - A {@link MDFObject}.
	 * 
	 * @return True if the {@link MDFObject} itself or at-least one of its parents is in-scope.
	 */
	private static boolean isInScopeHierarchy(MDFObject mdfObject) {
		// The recursion depth equals the composite nesting depth. It stops at the first in-scope
		// element or at a top-level element.
		if (((GMDObject) mdfObject).isInScope()) {
			return true;
		}
		MDFObject parent = mdfObject.refImmediateComposite();
		if (parent == null) {
			return false;
		}
		return isInScopeHierarchy(parent);
	}

	/**
	 * Changed artifacts and artifacts being locked which are currently loaded but not in scope now get marked as navigable.
	 * 
	 * @param unloadStrategy
	 * @param activeScopeRoots
	 */
	private void markChangedAndLockedAsNaviagable(final IUnloadStrategy unloadStrategy, final ActiveScopeRoots activeScopeRoots) {
		// Changed or locked elements that are loaded but outside the active scope roots become
		// navigable. Unresolved XMIIDs are skipped.
		Set<String> changedAndLockedXmiids = unloadStrategy.calculateChangedAndLockedXMIIDs(_outermostPackage, null);
		for (String xmiId : changedAndLockedXmiids) {
			MDFObject elementByXmiId = _outermostPackage.getElementByXmiId(xmiId);
			if (elementByXmiId != null && !MDFScopeUtil.isInScope(elementByXmiId, activeScopeRoots)) {
				MDFScopeUtil.markAsNavigable(elementByXmiId);
			}
		}
	}

	/**
	 * True as soon as one XMIID does not resolve. An empty collection gives false.
	 */
	private boolean containsMissingScopeRoot(Collection<String> scopeRootsOfLastActiveScope) {
		for (String xmiid : scopeRootsOfLastActiveScope) {
			if (_outermostPackage.getElementByXmiId(xmiid) == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The order matters. Still-unflagged artifacts are added as additional roots first. Roots in
	 * the main scope or not needed by it are then dropped, and the dropped non-main ones are
	 * queued for unloading. The rest are re-added, and anything on the path to the root or in the
	 * subtree of a kept root is spared from unloading.
	 */
	@SneakyThrows
	private void addAdditionalScopeRootsToRetain(final Collection<String> additionalScopeRootsOfLastActiveScope, Collection<String> artifactsWithoutScopeFlag, final IUnloadStrategy unloadStrategy) {
		AdditionalScopeRootHelper mainScope = new AdditionalScopeRootHelper(_outermostPackage);

		try (MDFAutoCloseable disabledLoad = _outermostPackage.execWithDynamicLoadDisabled()) {
			// clean state before re-adding
			revalidateArtifactsWithoutFlags(additionalScopeRootsOfLastActiveScope, artifactsWithoutScopeFlag);
			Collection<MDFObject> toUnload = getArtifactsToUnload(mainScope, additionalScopeRootsOfLastActiveScope);
			// Runs after getArtifactsToUnload has pruned the list, so only the kept roots are
			// added.
			AdditionalScopeRootHelper.addAdditionalScopeRoots(_outermostPackage, additionalScopeRootsOfLastActiveScope, false);
			// An unloaded additional root could share ancestors or children with a kept one. Those
			// elements must not be unloaded.
			for (String xmiid : additionalScopeRootsOfLastActiveScope) {
				MDFObject additionalRoot = _outermostPackage.getElementByXmiId(xmiid);
				if (additionalRoot != null) {
					additionalRoot.pathToRoot().forEach(elem -> toUnload.remove(elem));
					additionalRoot.subtree().forEach(elem -> toUnload.remove(elem));
				}
			}
			// Objects already removed are skipped and are not passed to the unload strategy.
			final Set<String> filteredUnloadCollection = toUnload.stream()
					.filter(artifact -> !artifact.mdfIsRemoved())
					.map(artifact -> artifact.getXMIID())
					.collect(Collectors.toSet());

			unloadStrategy.unloadObjectsOutOfScope(_outermostPackage, filteredUnloadCollection);
		}
	}

	/**
	 * Removes entries from the passed collection through the iterator. A root in the main scope is
	 * dropped and not unloaded. A root outside it and not needed is dropped and unloaded. A needed
	 * root stays. XMIIDs that no longer resolve stay in the collection.
	 */
	private Collection<MDFObject> getArtifactsToUnload(AdditionalScopeRootHelper mainScope, Collection<String> additionalScopeRootsOfLastActiveScope) {
		Collection<MDFObject> toUnload = new HashSet<MDFObject>();
		final Iterator<String> it = additionalScopeRootsOfLastActiveScope.iterator();
		while (it.hasNext()) {
			String xmiid = it.next();
			MDFObject additionalRoot = _outermostPackage.getElementByXmiId(xmiid);
			if (additionalRoot != null) {
				boolean isInMainScope = mainScope.isInMainScope(additionalRoot);
				if (isInMainScope || !mainScope.isNeededByScope(additionalRoot)) {
					it.remove();
					if (!isInMainScope) {
						toUnload.add(additionalRoot);
					}
				}
			}
		}
		return toUnload;
	}

	/**
	 * Only XMIIDs that are still neither in scope nor navigable after the load become additional
	 * roots. Duplicates are ignored because the collection is a set.
	 */
	@SneakyThrows
	private void revalidateArtifactsWithoutFlags(Collection<String> additionalScopeRootsOfLastActiveScope, Collection<String> artifactsWithoutScopeFlag) {
		try (MDFAutoCloseable disabledAo = _outermostPackage.execWithAuthorityManagementDisabled()) {
			for (String xmiid : artifactsWithoutScopeFlag) {
				MDFObject additionalRoot = _outermostPackage.getElementByXmiId(xmiid);
				if (additionalRoot != null && !((GMDObject) additionalRoot).isInScope() && !((GMDObject) additionalRoot).isOutOfScopeNavigable()) {
					additionalScopeRootsOfLastActiveScope.add(xmiid);
				}
			}
		}
	}

	private boolean isScopeAlreadyLoaded() {
		return _outermostPackage.hasRandomAccessModelCache();
	}

	protected IInternalMDFOutermostPackage getOutermostPackage() {
		return _outermostPackage;
	}

	/**
	 * @return the IDynamicLoadService
	 */
	protected IDynamicLoadService getDynamicLoadService() {
		// Each call with no service creates a new NullDynamicLoadService.
		if (_dynamicLoadService == null) {
			return new NullDynamicLoadService();
		}
		return _dynamicLoadService;
	}

	@Override
	public IStatus loadScopeArtifacts(Set<MDFScopeRoot> scopedArtifacts2Open, Set<MDFScopeRoot> activeScopedArtifacts, IMDFScope scope, boolean useScopeLoadToken, final IProgressMonitor monitor) {
		IStatus status = Status.OK_STATUS;
		try {
			final Set<String> activeScopeRootXmiids = activeScopedArtifacts.stream().map(MDFScopeRoot::getXmiid).collect(Collectors.toSet());
			final Set<String> scopeRootXmiids = scopedArtifacts2Open.stream().map(MDFScopeRoot::getXmiid).collect(Collectors.toSet());

			// All currently active roots are retained in addition to the overlaps with the new
			// roots.
			Set<String> scopeRootsToRetain = getScopeRootsToRetain(scopeRootXmiids, activeScopeRootXmiids);
			scopeRootsToRetain.addAll(activeScopeRootXmiids);

			final Set<String> modifiedScopeRootAndChildXmiids = extractXmiids(scopedArtifacts2Open);
			final Set<String> modifiedScopeRootUUIDs = extractUUIDs(scopedArtifacts2Open);

			// XMIIDs take precedence. UUIDs are used only if no XMIID is non-null and not new.
			if (!modifiedScopeRootAndChildXmiids.isEmpty()) {
				status = getDynamicLoadService().loadScopeByXmiids(null, modifiedScopeRootAndChildXmiids, scopeRootsToRetain, true, useScopeLoadToken, monitor);
			} else if (!modifiedScopeRootUUIDs.isEmpty()) {
				status = getDynamicLoadService().loadScopeByUuids(null, modifiedScopeRootUUIDs, scopeRootsToRetain, true, useScopeLoadToken, monitor);
			}

			if (status.isOK()) {
				// Runs for every entry, including entries loaded by XMIID. Only entries whose UUID
				// resolves get their XMIID replaced.
				updateScopeArtifactsLoadedByUuid(scopedArtifacts2Open, scope);
			}
			return status;
		} catch (DynamicLoadException e) {
			Log.logException("Failed to load scope artifacts", e);
			return e.getStatus();
		}
	}

	/**
	 * Null or newly created objects are never used when deciding retention.
	 */
	private static boolean isNotAppropriate(final MDFObject mdfObject) {
		if (mdfObject == null || MDFObjectUtil.isNewObject(mdfObject)) {
			return true;
		}
		return false;
	}

	/**
	 * This method is used to determine which scope roots which are currently in scope can be retained although the scope changes.
	 * 
	 * @param rootsOfNewScope The xmiids of the roots of the new scope
	 * @param rootsOfLastActiveScope The xmiids of the roots of last scope
	 * @return A {@link Set} of xmiids which contains all xmiids in rootsOfLastActiveScope which parents (or the xmiid itself) are in rootsOfNewScope
	 */
	protected Set<String> getScopeRootsToRetain(final Collection<String> rootsOfNewScope, final Collection<String> rootsOfLastActiveScope) {
		final HashSet<String> xmiidsToRetain = new HashSet<>();
		for (final String newScopeRootXmiid : rootsOfNewScope) {
			// Only the map of already loaded objects is consulted, so unloaded roots are skipped
			// rather than loaded.
			final MDFObject newRootOfScope = (MDFObject) _outermostPackage.getLoadedXMIID2MDFObject().get(newScopeRootXmiid);
			if (newRootOfScope == null) {
				// no object loaded yet
				continue;
			}
			for (final String lastActiveScopeRootXmiid : rootsOfLastActiveScope) {
				final MDFObject rootOfLastActiveScope = (MDFObject) _outermostPackage.getLoadedXMIID2MDFObject().get(lastActiveScopeRootXmiid);
				if (isNotAppropriate(rootOfLastActiveScope)) {
					continue;
				}
				// For example, with new root A: a last root B that is a child of A keeps B. A last
				// root C that is A's parent, or is A itself, keeps A. The result can hold XMIIDs
				// from both collections.
				if (MDFObjectUtil.isParent(newRootOfScope, rootOfLastActiveScope)) {
					xmiidsToRetain.add(lastActiveScopeRootXmiid);
				}
				if (MDFObjectUtil.isParent(rootOfLastActiveScope, newRootOfScope) ||
						lastActiveScopeRootXmiid.equals(newScopeRootXmiid)) {
					xmiidsToRetain.add(newScopeRootXmiid);
				}
			}
		}

		return xmiidsToRetain;
	}

	/**
	 * Getting UUIDs of scoped artifacts.
	 * 
	 * @param activeScopeRootXMIIds Xmiids
	 * @return A set of UUIDs from the xmiids
	 */
	private static Set<String> extractUUIDs(final Set<MDFScopeRoot> activeScopeRootXMIIds) {
		return activeScopeRootXMIIds
				.stream()
				.map(MDFScopeRoot::getUuid)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

	/**
	 * Getting xmiids of scoped artifacts.
	 * 
	 * @param activeScopeRootXMIIds Xmiids
	 * @return A set of xmiids from MDFScopeRoots
	 */
	private static Set<String> extractXmiids(final Set<MDFScopeRoot> activeScopeRootXMIIds) {
		return activeScopeRootXMIIds
				.stream()
				.map(MDFScopeRoot::getXmiid)
				.filter(Objects::nonNull)
				.filter(xmiid -> !MDFObjectUtil.isNewObject(xmiid))
				.collect(Collectors.toSet());
	}

	/**
	 * For every scope root with a UUID, the xmiid stored in the scope is replaced by the xmiid of the element currently loaded for this UUID.
	 * 
	 * @param loadedScopeArtifacts
	 * @param scope
	 */
	protected void updateScopeArtifactsLoadedByUuid(final Set<MDFScopeRoot> loadedScopeArtifacts, final IMDFScope scope) {
		for (final MDFScopeRoot entry : loadedScopeArtifacts) {
			String oldXmiid = entry.getXmiid();
			final String uuid = entry.getUuid();
			if (uuid != null && !uuid.isEmpty()) {
				final MDFObject scopedArtifact = _outermostPackage.getElementByUUID(uuid);
				if (scopedArtifact != null) {
					// replaceXmiids is called once per resolved UUID, each time with a
					// single-entry map.
					Map<String, String> old2New = new HashMap<>();
					old2New.put(oldXmiid, scopedArtifact.getXMIID());
					scope.replaceXmiids(old2New);
				}
			}
		}
	}

	/**
	 * This calculates the scope roots that need to be loaded, depending on scopeSwitchOut and on proxies found below the roots to retain.
	 * 
	 * @param newScope
	 * @param rootsToRetain
	 * @param scopeSwitchOut
	 * @return the xmiids of the scope roots to load
	 */
	protected Set<String> calculateScopeRootsToLoad(IMDFScope newScope, Collection<String> rootsToRetain, boolean scopeSwitchOut) {
		// The scope's XMIIDs are copied, so newScope is not modified.
		Set<String> rootsToLoad = new HashSet<String>(newScope.getScopeElementXmiids());

		if (scopeSwitchOut) {
			// On a scope switch out, retained roots are just not loaded again, even if their
			// subtree holds proxies.
			rootsToLoad.removeAll(rootsToRetain);
		} else {
			Iterator<String> iterator = rootsToRetain.iterator();
			while (iterator.hasNext()) {
				String xmiid = iterator.next();

				MDFObject rootToRetain = _outermostPackage.getElementByXmiId(xmiid);
				// Retained XMIIDs that do not resolve stay in rootsToRetain and in rootsToLoad.
				if (rootToRetain != null) {
					rootsToLoad.remove(xmiid);
					Collection<String> proxies = findProxiesInSubtree(rootToRetain);
					if (!proxies.isEmpty()) {
						// Remove the partially loaded packages from the scope retain list,
						// so we can reload them
						iterator.remove();
						// reload the complete scope tree
						rootsToLoad.addAll(proxies);
					}
				}
			}
		}
		return rootsToLoad;
	}

	/**
	 * Traverses the subtree of the given element while collecting the proxies encountered, stopping at incompletely loaded artifacts.
	 * After the iteration is done, the xmiids of the proxies are retrieved from the MDFObjectProxyCollector.
	 * 
	 * @param element
	 * @return the xmiids of the proxies found in the subtree
	 */
	private Collection<String> findProxiesInSubtree(MDFObject element) {
		MDFObjectProxyCollector collector = new MDFObjectProxyCollector(_outermostPackage);
		Collection<MDFObject> incompletelyLoadedArtifacts = _outermostPackage.getIncompletelyLoadedArtefactsFacade().getIncompletelyLoadedArtifacts();

		// The collector receives refused actions only during the traversal. The finally block
		// removes it even if the traversal throws.
		_outermostPackage.addMDFRefusedActionListener(collector);
		try {
			traverseSubtree(element, incompletelyLoadedArtifacts);
		} finally {
			_outermostPackage.removeMDFRefusedActionListener(collector);
		}

		return collector.getMDFObjectProxies().stream().map(p -> p.getXmiid()).collect(Collectors.toList());
	}

	/**
	 * Recursively traverses the subtree, stopping at incomplete proxies
	 * 
	 * @param element
	 * @param incompletelyLoadedArtifacts
	 */
	private static void traverseSubtree(MDFObject element, Collection<MDFObject> incompletelyLoadedArtifacts) {
		// The traversal stops only at lazily loading classes that are incompletely loaded.
		// Everything else is walked through its composite children.
		if (element.mdfGetClass().mdfIsTriggeredLazyLoading()) {
			if (incompletelyLoadedArtifacts.contains(element)) {
				// do not go deeper as we might encounter incomplete proxies
				return;
			}
		}
		final Iterable<MDFReference> mdfReferences = element.mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN, false);
		for (MDFReference mdfReference : mdfReferences) {
			for (MDFObject target : mdfReference) {
				traverseSubtree(target, incompletelyLoadedArtifacts);
			}
		}

	}

	@Override
	public IStatus unloadScopeRoot(Set<Object> removedFromScope, Set<String> scopeXmiidsOfToBeIgnored, Collection<String> scopeAfter, IProgressMonitor monitor) {
		return _scopeUnloader.unloadScopeRoot(removedFromScope, scopeXmiidsOfToBeIgnored, monitor);
	}
}
