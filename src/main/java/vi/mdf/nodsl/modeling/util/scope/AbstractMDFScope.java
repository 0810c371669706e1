/*
 * Tracks the roots of one model scope: requested roots are resolved, loaded, registered and
 * flagged in scope, and removing roots clears the flags and unloads what is no longer needed.
 * addToScope works out which requested roots are not yet in scope, loads them through the scope
 * load service, and registers them. It then marks each root's tree in scope and its ancestors
 * out-of-scope navigable, tidies the scope definition, fires events and enlists an undo action.
 * removeFromScope runs the reverse path. It validates, removes root by root while collecting what
 * must stay, unloads through the load service, fires ARTIFACTS_REMOVED and enlists an undo action.
 * Concrete subclasses supply the stored roots through the abstract hooks. Most steps run inside
 * try-with-resources guards from the outermost package that switch off dynamic loading, authority
 * management or scope filtering for the block.
 */
package vi.mdf.nodsl.modeling.util.scope;

import aquintos.log.Log;
import aquintos.log.progress.IChildProgressMonitorManager;
import aquintos.mdf.AbstractMDFObjectProxy;
import aquintos.mdf.dblayer.IUnloadStrategy;
import aquintos.mdf.scope.ActiveScopeRoots;
import aquintos.mdf.scope.IMDFClientScopeHandler;
import aquintos.mdf.scope.IMDFScope;
import aquintos.mdf.scope.IMDFScopeHandler;
import aquintos.mdf.scope.IScopeChangeVisitor;
import aquintos.mdf.scope.MDFScopeChangeEvent;
import aquintos.mdf.scope.MDFScopeChangeEvent.MDFScopeChangeEventType;
import aquintos.mdf.scope.MDFScopeRoot;
import aquintos.utilities.streams.Streams;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jmi.reflect.RefObject;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.annotation.NonNull;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.undo.MDFUndoManager;
import ru.novosoft.mdf.ext.undo.MDFUndoableAction;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.ModelUtil;
import vi.mdf.nodsl.modeling.util.undo.MDFUndoableHashSet;
import vi.status.nodsl.base.IResultStatus;

public abstract class AbstractMDFScope implements IMDFScope {

	private IInternalMDFOutermostPackage _outermostPackage;
	private IScopeLoadService _scopeLoadService;
	/**
	 * XMIIDs of additional scope roots. Entries are dropped when a newly added scope root's
	 * subtree contains them, and every effective change goes out as an
	 * ADDITIONAL_SCOPE_ROOTS_CHANGED event.
	 */
	private final Set<String> _additionalScopeRoots;

	protected AbstractMDFScope(IInternalMDFOutermostPackage outermostPackage, IScopeLoadService scopeLoadService) {
		_outermostPackage = outermostPackage;
		_scopeLoadService = scopeLoadService;
		// The set is undo-aware only when the package has a DB context; otherwise it is a plain
		// HashSet (see createUndoableSet).
		_additionalScopeRoots = createUndoableSet(outermostPackage);
	}

	@Override
	@SneakyThrows
	public void setScopeFlags(IScopeChangeVisitor changeVisitor) {
		try (final MDFAutoCloseable dynamicLoadDisabled = _outermostPackage.execWithDynamicLoadDisabledForAllThreads();
				final MDFAutoCloseable authorityDisabled = _outermostPackage.execWithAuthorityManagementDisabled();
				final MDFAutoCloseable scopeDisabled = _outermostPackage.getMdfScopeHandler()
																		.execWithDisabledScope()) {
			setScopeFlags(getAllScopeRoots(), changeVisitor, new NullProgressMonitor());
		}
	}

	@Override
	@SneakyThrows
	public void setScopeFlags(Set<MDFScopeRoot> roots, IScopeChangeVisitor changeVisitor, IProgressMonitor monitor) {
		try (final MDFAutoCloseable dynamicLoadDisabled = _outermostPackage.execWithDynamicLoadDisabledForAllThreads();
				final MDFAutoCloseable authorityDisabled = _outermostPackage.execWithAuthorityManagementDisabled();
				final MDFAutoCloseable scopeDisabled = _outermostPackage.getMdfScopeHandler()
																		.execWithDisabledScope()) {
			// One progress tick per requested root.
			SubMonitor subMonitor = SubMonitor.convert(monitor, roots.size());
			// Built from all scope roots rather than only the requested ones, so the navigability
			// check for an ancestor sees every active root.
			ActiveScopeRoots activeScopeRoots = ActiveScopeRoots.build(MDFScopeRoot.getXmiids(getAllScopeRoots()));
			for (MDFScopeRoot scopeRoot : roots) {
				MDFObject mdfObject = _outermostPackage.getElementByXmiId(scopeRoot.getXmiid());
				// Roots whose XMIID resolves to no element are skipped but still count toward
				// progress.
				if (mdfObject != null) {
					setScopeFlags(mdfObject, activeScopeRoots, changeVisitor);
				}
				subMonitor.worked(1);
			}
		}
	}

	@SneakyThrows
	public void setScopeFlags(MDFObject mdfObject, ActiveScopeRoots activeScopeRoots, IScopeChangeVisitor changeVisitor) {
		IMDFScopeHandler mdfScopeHandler = _outermostPackage.getMdfScopeHandler();
		try (final MDFAutoCloseable authorityDisabled = _outermostPackage.execWithAuthorityManagementDisabled();
				final MDFAutoCloseable scopeDisabled = mdfScopeHandler.execWithDisabledScope()) {
			TreeInScopeMarker.markTreeAsInScope(mdfScopeHandler, mdfObject, changeVisitor);
			setOutOfScopeNavigableFlag(mdfObject.refImmediateComposite(), activeScopeRoots);
		}
	}

	/**
	 * Runs only if the parent passes isOutOfScopeNavigable. The do-while then always processes the
	 * parent and climbs until the top or the first ancestor already flagged navigable. That early
	 * stop lets a sibling root's later call end quickly.
	 */
	private void setOutOfScopeNavigableFlag(MDFObject parent, ActiveScopeRoots activeScopeRoots) {
		if (parent != null) {
			if (MDFScopeUtil.isOutOfScopeNavigable(parent, activeScopeRoots)) {
				MDFObject artifact = parent;
				do {
					((GMDObject) artifact).setOutOfScopeNavigable(true);
					((GMDObject) artifact).setInScope(false);
					MDFScopeUtil.markAuthorityRelevantChildrenAsNavigable(artifact);
					artifact = artifact.refImmediateComposite();
				} while (artifact != null && !((GMDObject) artifact).isOutOfScopeNavigable());
			}
		}
	}

	@Override
	@SneakyThrows
	public IStatus addToScope(final Set<MDFScopeRoot> scopeRootObjects, final boolean isActiveScope,
			final boolean loadObjects, final boolean useScopeLoadToken, final IProgressMonitor progressMonitor) {
		SubMonitor subMonitor = SubMonitor.convert(progressMonitor,
				Messages.getString("MDFClientScopeHandler.addToScope"), //$NON-NLS-1$
				100);
		IMDFClientScopeHandler mdfScopeHandler = (IMDFClientScopeHandler) _outermostPackage.getMdfScopeHandler();

		subMonitor.split(5);
		final Set<MDFScopeRoot> oldScopeRoots;
		// For an active scope, old roots are the stored roots whose element exists and already
		// carries the in-scope flag. Otherwise they are the stored XMIIDs wrapped with a null
		// UUID. New roots are the requested ones not among these, compared by MDFScopeRoot
		// equality.
		if (isActiveScope) {
			oldScopeRoots = getOldScopeRootsForActiveScope();
		} else {
			oldScopeRoots = getOldScopeRoots().stream()
												.map(xmiid -> new MDFScopeRoot(null, xmiid))
												.collect(Collectors.toSet());
		}
		final Set<MDFScopeRoot> newScopeRoots = scopeRootObjects.stream()
																.filter(root -> !oldScopeRoots.contains(root))
																.collect(Collectors.toSet());

		try (final MDFAutoCloseable authorityDisabled = _outermostPackage.execWithAuthorityManagementDisabled();
				final MDFAutoCloseable scopeDisabled = mdfScopeHandler.execWithDisabledScope()) {
			IStatus status;
			// Only new roots are loaded, and the old ones are passed alongside. In
			// scope-definition mode, or when loading is off, all requested roots go to
			// registration, which itself skips XMIIDs already stored.
			if (loadObjects && !mdfScopeHandler.isScopeDefinitionMode()) {
				status = loadScopeArtifacts(newScopeRoots, oldScopeRoots, useScopeLoadToken, subMonitor.split(40));
				if (status.isOK()) {
					addScopeRootsToScope(mdfScopeHandler, newScopeRoots, subMonitor.split(20));
					mdfScopeHandler.fireScopeLoaded(getScopeUUID());
				} else {
					return status;
				}
			} else {
				addScopeRootsToScope(mdfScopeHandler, scopeRootObjects, subMonitor.split(20));
				// After 5 + 20 units, this rescales the rest to 55 so the later splits of 25 and
				// 30 fill it exactly.
				subMonitor.setWorkRemaining(55);
			}
			if (isActiveScope) {
				// Flags are set only for new roots and without a change visitor.
				setScopeFlags(newScopeRoots, null, subMonitor.split(25));
			} else {
				subMonitor.setWorkRemaining(30);
			}
		}
		// Post-handling runs after the authority and scope guards are closed.
		addToScopePostHandling(scopeRootObjects, isActiveScope, loadObjects, newScopeRoots, subMonitor.split(30));
		subMonitor.done();
		return Status.OK_STATUS;
	}

	private Set<MDFScopeRoot> getOldScopeRootsForActiveScope() {
		Set<MDFScopeRoot> oldScopeRoots = getAllScopeRoots();
		// removeIf mutates the set from getAllScopeRoots, so that method must return a modifiable
		// set.
		oldScopeRoots.removeIf(
				scopeRoot -> _outermostPackage.getElementByXmiId(scopeRoot.getXmiid()) == null || !MDFScopeUtil
						.isInScopeFlagSet(_outermostPackage.getElementByXmiId(scopeRoot.getXmiid())));
		return oldScopeRoots;
	}

	private void addToScopePostHandling(final Set<MDFScopeRoot> scopeRootObjects, final boolean isActiveScope,
			final boolean loadObjects, final Set<MDFScopeRoot> newScopeRoots, SubMonitor subMonitor) {
		// Each resolved new root first clears redundant entries from the scope definition, then
		// drops additional roots inside its subtree. ARTIFACTS_ADDED fires only for an active
		// scope with at least one resolved root. The undo action records all requested roots, not
		// just the new ones.
		Set<MDFObject> newScopeRootArtifacts = getArtifactsOfScopeRoots(newScopeRoots);
		subMonitor.setWorkRemaining(newScopeRootArtifacts.size());
		newScopeRootArtifacts.forEach(newScopeRoot -> {
			clearRedundanciesInScopeDefinition(_outermostPackage, newScopeRoot);
			removeAdditionalScopeRootsInNewSubtree(newScopeRoot);
			subMonitor.worked(1);
		});
		IMDFClientScopeHandler mdfScopeHandler = (IMDFClientScopeHandler) _outermostPackage.getMdfScopeHandler();
		if (!newScopeRootArtifacts.isEmpty() && isActiveScope) {
			fireArtifactsAdded(mdfScopeHandler, newScopeRootArtifacts);
		}
		ModelUtil.checkModelIntegrityIfEnabled(_outermostPackage);
		if (isActiveScope) {
			if (loadObjects) {
				loadParentsOfHiddenArtifactScopeRoots(newScopeRoots);
			}
		}
		enlistUndoAction(new MDFAddToScopeUndoAction(mdfScopeHandler, this, scopeRootObjects));
	}

	@SneakyThrows
	private void loadParentsOfHiddenArtifactScopeRoots(Set<MDFScopeRoot> newScopeRoots) {
		Set<MDFScopeRoot> parentsOfHiddenRootsToLoad = new HashSet<>();
		Set<MDFScopeRoot> inaccessibleScopeRoots = new HashSet<>();
		try (MDFAutoCloseable s1 = _outermostPackage.getMdfScopeHandler().execWithDisabledScope()) {
			for (MDFScopeRoot scopeRoot : newScopeRoots) {
				MDFObject mdfObject = _outermostPackage.getElementByXmiId(scopeRoot.getXmiid());
				if (mdfObject == null) {
					inaccessibleScopeRoots.add(scopeRoot);
					continue;
				}
				if (_outermostPackage.isHiddenArtifact(mdfObject, true)) {
					MDFObject parent = getNextVisibleParent(mdfObject);
					parentsOfHiddenRootsToLoad
							.add(new MDFScopeRoot(parent.getUUID(), parent.getXMIID(), scopeRoot.isTemporary()));
				}
			}
			if (!inaccessibleScopeRoots.isEmpty()) {
				Log.warning(
						"Could not determine parents for potential new hidden scope roots since the scope roots {0} are not accessable", //$NON-NLS-1$
						inaccessibleScopeRoots);
			}
			if (!parentsOfHiddenRootsToLoad.isEmpty()) {
				addToScope(parentsOfHiddenRootsToLoad, true, true, true,
						new NullProgressMonitor());
			}
		}
	}

	/**
	 * Returns the object itself when it is not hidden; otherwise climbs composite parents until a
	 * non-hidden one is found.
	 */
	private static MDFObject getNextVisibleParent(MDFObject mdfObject) {
		MDFObject parent = mdfObject;
		MDFOutermostPackage outermost = mdfObject.mdfGetOutermostPackage();
		while (outermost.isHiddenArtifact(parent, true)) {
			parent = parent.refImmediateComposite();
		}
		return parent;
	}

	/**
	 * Additional scope roots lying in the subtree of the new scope root are removed.
	 *
	 * @param newScopeRoot
	 */
	@SneakyThrows
	private void removeAdditionalScopeRootsInNewSubtree(MDFObject newScopeRoot) {
		// Dynamic loading stays disabled during the walk, so only the part of the subtree already
		// present is checked against the additional roots.
		try (MDFAutoCloseable s1 = ((IInternalMDFOutermostPackage) newScopeRoot.mdfGetOutermostPackage())
				.execWithDynamicLoadDisabled()) {
			newScopeRoot.subtree()
						.forEach(artifact -> _additionalScopeRoots.remove(artifact.getXMIID()));
		}
	}

	@SneakyThrows
	private void fireArtifactsAdded(IMDFClientScopeHandler mdfScopeHandler, Set<MDFObject> newScopeRootArtifacts) {
		Collection<Object> scopeRoots = new HashSet<>();
		scopeRoots.addAll(newScopeRootArtifacts);
		MDFScopeChangeEvent scopeChangeEvent = new MDFScopeChangeEvent(getScopeUUID(),
				MDFScopeChangeEventType.ARTIFACTS_ADDED, _outermostPackage);
		// The event is fired inside an outermost-package operation block.
		try (MDFAutoCloseable execAsOperation = getOutermostPackage().operation()) {
			mdfScopeHandler.fireScopeChangeEvent(scopeChangeEvent);
		}
	}

	private void fireAdditionalScopeRootsChanged(IMDFClientScopeHandler mdfScopeHandler) {
		MDFScopeChangeEvent scopeChangeEvent = new MDFScopeChangeEvent(getScopeUUID(),
				MDFScopeChangeEventType.ADDITIONAL_SCOPE_ROOTS_CHANGED, _outermostPackage);
		mdfScopeHandler.fireScopeChangeEvent(scopeChangeEvent);
	}

	/**
	 * The undo action is enlisted only while an undo manager exists and is executing; outside
	 * that, the scope change is not recorded for undo.
	 */
	protected void enlistUndoAction(MDFUndoableAction scopeChangeUndoAction) {
		MDFUndoManager undoManager = getOutermostPackage().getUndoManager();
		if (undoManager != null && undoManager.isExecuting()) {
			getOutermostPackage().enlistUndo(scopeChangeUndoAction);
		}
	}

	@SneakyThrows
	private Set<Object> removeFromScope(Collection<Object> scopeRootObject, boolean isActiveScope,
			MDFObjectInScopeCollector visitor) {
		Set<Object> removedFromScope = new HashSet<>();
		try (MDFAutoCloseable authDisabled = getOutermostPackage().execWithAuthorityManagementDisabled();
				MDFAutoCloseable dynamicLoadDisabled = getOutermostPackage().execWithDynamicLoadDisabled()) {
			Set<String> defaultScope = InitialScopeContentHelper.getDefaultScopeXMIIDs(getOutermostPackage());
			for (Object scopeObject : scopeRootObject) {
				if (!(scopeObject instanceof MDFObject || scopeObject instanceof AbstractMDFObjectProxy)) {
					continue;
				}
				String xmiid = getXMIID(scopeObject);
				if (!defaultScope.contains(xmiid) && removeScopeEntry(xmiid)) {
					if (!isParentInScope(scopeObject)) {
						removedFromScope.add(scopeObject);
						if (isActiveScope) {
							internalUnsetScopeFlags(scopeObject, visitor);
						}
					}
				}
			}
		}
		return removedFromScope;
	}

	/**
	 * Real objects get their tree unmarked, with remaining roots re-marked, and their ancestors'
	 * navigable flags cleared. Proxies are only marked not in scope.
	 */
	private static void internalUnsetScopeFlags(Object object, IScopeChangeVisitor visitor) {
		if (object instanceof MDFObject) {
			MDFObject mdfObject = (MDFObject) object;
			new TreeNotInScopeMarker(visitor).markTreeAndRemarkRemainingRoots(mdfObject);
			unsetOutOfScopeNavigableFlag(mdfObject);
		} else {
			MDFScopeUtil.markAsNotInScope(object);
		}
	}

	/**
	 * Clears the navigable flag upward while an ancestor is navigable and has no direct child in
	 * scope or navigable. For example, if removed root R is P's only flagged child, P is cleared;
	 * if P's parent G has another child in scope, the walk stops at G.
	 */
	private static void unsetOutOfScopeNavigableFlag(MDFObject mdfObject) {
		MDFObject parent = mdfObject.refImmediateComposite();
		while (parent != null && parent.mdfIsOutOfScopeNavigable() && !isChildInScope(parent)) {
			((GMDObject) parent).setOutOfScopeNavigable(false);
			parent = parent.refImmediateComposite();
		}
	}

	/**
	 * Looks only at direct composite children, not deeper descendants.
	 */
	private static boolean isChildInScope(MDFObject parent) {
		for (MDFReference mdfReference : parent.mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN_ENUM_SET)) {
			for (MDFObject child : mdfReference) {
				if (child.mdfIsInScope() || child.mdfIsOutOfScopeNavigable()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Callers must pass an MDFObject or AbstractMDFObjectProxy; any other type fails the cast.
	 */
	private static String getXMIID(Object object) {
		return object instanceof MDFObject ? ((MDFObject) object).getXMIID()
				: ((AbstractMDFObjectProxy) object).getXmiid();
	}

	private boolean isParentInScope(Object scopeObject) {
		// Proxies always yield false. For real objects, roots that do not resolve are skipped
		// before the MDFObjectUtil.isParent check.
		if (scopeObject instanceof MDFObject) {
			List<MDFObject> roots = getAllScopeRoots().stream()
														.map(scopeRoot -> scopeRoot.toMDFObject(getOutermostPackage()))
														.filter(Optional::isPresent)
														.map(Optional::get)
														.collect(Collectors.toList());
			for (MDFObject root : roots) {
				if (MDFObjectUtil.isParent(root, (MDFObject) scopeObject)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Stored scope-root XMIIDs; both addToScope paths use them as the baseline for what is already
	 * in scope.
	 */
	protected abstract Set<String> getOldScopeRoots();

	@Override
	@SneakyThrows
	public void removeFromScope(IMDFClientScopeHandler scopeHandler, Collection<Object> scopeRootsToRemove,
			boolean isActiveScope, IProgressMonitor monitor) {
		// A null or empty collection is a no-op. With an inactive scope, nothing beyond reading
		// the temporary XMIIDs happens.
		if (scopeRootsToRemove == null || scopeRootsToRemove.isEmpty()) {
			return;
		}
		// Captured before removal so the undo action can restore each root's temporary flag.
		Set<String> temporaryScopeElementXmiidsBeforeRemove = getTemporaryScopeElementXmiids();
		if (isActiveScope) {
			assertValidScopeRootsToRemove(scopeHandler, scopeRootsToRemove);
			Collection<Object> rootsToUnload = removeRoots(scopeRootsToRemove, isActiveScope);
			Set<MDFScopeRoot> removedScopeRoots = new HashSet<>();
			// Only real objects are recorded for undo; proxies in the result are still unloaded.
			for (Object object : rootsToUnload) {
				if (object instanceof MDFObject) {
					removedScopeRoots.add(new MDFScopeRoot(((MDFObject) object).getUUID(),
							((MDFObject) object).getXMIID(),
							temporaryScopeElementXmiidsBeforeRemove.contains(((MDFObject) object).getXMIID())));
				}
			}
			if (!scopeHandler.isScopeDefinitionMode()) {
				// The set of XMIIDs still in scope is passed to the unload so the load service can
				// tell what to keep. A non-OK status is thrown as MDFRuntimeException before the
				// event and undo action.
				IStatus status = unloadScopeRoot(new HashSet<>(rootsToUnload), new HashSet<>(), getScopeElementXmiids(),
						monitor);
				if (!status.isOK()) {
					throw MDFRuntimeException.build(status);
				}
			}
			try (MDFAutoCloseable execAsOperation = getOutermostPackage().operation()) {
				MDFScopeChangeEvent scopeChangeEvent = new MDFScopeChangeEvent(getScopeUUID(),
						MDFScopeChangeEventType.ARTIFACTS_REMOVED, getOutermostPackage());
				scopeHandler.fireScopeChangeEvent(scopeChangeEvent);
			}
			enlistUndoAction(new RemoveArtifactsFromScopeUndoAction(_outermostPackage, removedScopeRoots, this));
		}
	}

	/**
	 * Ensure that only active scope roots are given or inactive roots at all
	 * 
	 * @param scopeHandler
	 * @param scopeRootsToRemove
	 */
	private void assertValidScopeRootsToRemove(IMDFClientScopeHandler scopeHandler,
			Collection<Object> scopeRootsToRemove) {
		// An artifact is invalid when it is not itself an active root yet lies in scope under
		// another active root. Non-MDFObject entries are not checked. The exception lists invalid
		// XMIIDs joined by ";".
		ActiveScopeRoots activeScopeRootXmiids = ActiveScopeRoots.build(scopeHandler.getActiveScopeRootXmiids(false));
		List<MDFObject> scopeArtifactsToRemove = Streams.filterCastToList(scopeRootsToRemove, MDFObject.class);
		List<MDFObject> invalidArtifactsToRemove = scopeArtifactsToRemove.stream()
																			.filter(artifact -> !activeScopeRootXmiids
																					.contains(
																							artifact.getXMIID())
																					&& MDFScopeUtil.isInScope(artifact,
																							activeScopeRootXmiids))
																			.collect(Collectors.toList());
		if (!invalidArtifactsToRemove.isEmpty()) {
			throw new IllegalArgumentException(String.format("Cannot remove scope roots with xmiids %s", //$NON-NLS-1$
					invalidArtifactsToRemove.stream()
											.map(RefObject::getXMIID)
											.collect(Collectors.joining(
													";")))); //$NON-NLS-1$
		}
	}

	/**
	 * Roots are removed one at a time, with one collector reused for every root. When the
	 * collector reports remaining scope roots below a removed root, the paths to them are kept,
	 * and everything that hangs off those paths is queued. Otherwise the root itself is queued for
	 * unloading.
	 */
	private Collection<Object> removeRoots(Collection<Object> scopeRootsToRemove, boolean isActiveScope) {
		Collection<Object> toRemove = new HashSet<>();
		Collection<MDFObject> toKeep = new HashSet<>();
		MDFObjectInScopeCollector visitor = new MDFObjectInScopeCollector();
		for (Object root : scopeRootsToRemove) {
			removeFromScope(Collections.singleton(root), isActiveScope, visitor);
			if (!visitor.getRemainingScopeRoot()
						.isEmpty()) {
				handleRootsToKeep(toRemove, toKeep, visitor, root);
				handleAdditionRootsToRemove(toRemove, visitor.getRemovedFromScope());
			} else {
				toRemove.add(root);
			}
		}
		return toRemove;
	}

	/**
	 * For each removed object, targets of its TYPEOF references and, when reused, its reuses are
	 * queued as well.
	 */
	private void handleAdditionRootsToRemove(Collection<Object> toRemove, Set<MDFObject> objectsToRemove) {
		for (MDFObject child : objectsToRemove) {
			for (MDFReference reference : child.mdfReferences(MDFReferenceIteratorKind.TYPEOF_ENUM_SET)) {
				if (reference.getTarget() != null) {
					handleReferenceToRemove(reference.getTarget(), toRemove);
				}
			}
			if (MDFObjectUtil.isReUsed(child)) {
				MDFObjectUtil.getReUsesOfObject(child, false).stream().forEach(toRemove::add);
			}
		}
	}

	/**
	 * Single targets are added directly and list targets element-wise; other target types are
	 * ignored.
	 */
	private void handleReferenceToRemove(@NonNull Object target, Collection<Object> toRemove) {
		if (target instanceof MDFObject) {
			final MDFObject targetMdf = (MDFObject) target;
			toRemove.add(targetMdf);
		} else if (target instanceof List) {
			@SuppressWarnings("unchecked")
			List<MDFObject> allTargets = (List<MDFObject>) target;
			allTargets.forEach(toRemove::add);
		}
	}

	/**
	 * Diminish the to-remove list by the children which could not be removed and
	 * fill the to-keep list with the parents of the to-keep children
	 *
	 * @param toRemove
	 * @param toKeep
	 * @param visitor
	 * @param root
	 */
	@SneakyThrows
	private void handleRootsToKeep(Collection<Object> toRemove, Collection<MDFObject> toKeep,
			MDFObjectInScopeCollector visitor,
			Object root) {
		// Walks from each remaining root up to root, compared by identity. Each node on the path
		// is kept and taken out of toRemove, and its parent's other children not yet kept are
		// queued. Example: root A, child B, B's children C (remaining) and D. At C, C is kept and
		// D queued; at B, B is kept and B's siblings queued; the walk stops at A. Each remaining
		// root must lie below root, or the walk reaches a null composite.
		Set<MDFObject> remainingScopeRoot = visitor.getRemainingScopeRoot();
		try (MDFAutoCloseable s1 = _outermostPackage.getMdfScopeHandler()
													.execWithDisabledScope()) {
			for (MDFObject mdfObject : remainingScopeRoot) {
				MDFObject parent = mdfObject;
				while (parent != root) {
					MDFObject child = parent;
					toKeep.add(child);
					toRemove.remove(child);
					parent = parent.refImmediateComposite();
					parent.children()
							.filter(c -> c != child && !toKeep.contains(c))
							.forEach(toRemove::add);
				}
			}
		}
	}

	/**
	 * Lookup is all-or-nothing. UUIDs are tried only if no XMIID resolved, so when some XMIIDs
	 * resolve, the others are not retried by UUID. Empty input gives an empty set.
	 */
	private Set<MDFObject> getArtifactsOfScopeRoots(Set<MDFScopeRoot> newScopeMap) {
		Set<String> xmiids = MDFScopeRoot.getXmiids(newScopeMap);
		Set<String> uuids = MDFScopeRoot.getUuids(newScopeMap);
		Set<MDFObject> newScopeRoots = new HashSet<>();
		if (!newScopeMap.isEmpty()) {
			newScopeRoots.addAll(_outermostPackage.getElementsByXMIID(xmiids));
			if (newScopeRoots.isEmpty()) {
				newScopeRoots.addAll(_outermostPackage.getElementsByUUID(uuids));
			}
		}
		return newScopeRoots;
	}

	/**
	 * Generic add ScopeRoot method All Objects are added to the scope immediate
	 * like adding a list
	 */
	@SneakyThrows
	private void addScopeRootsToScope(IMDFScopeHandler mdfScopeHandler, Set<MDFScopeRoot> scopeRootObjects,
			SubMonitor monitor) {
		try (MDFAutoCloseable authorityDisabled = _outermostPackage.execWithAuthorityManagementDisabled();
				MDFAutoCloseable dynamicLoadDisabled = _outermostPackage.execWithDynamicLoadDisabled();
				MDFAutoCloseable scopeDisabled = mdfScopeHandler.execWithDisabledScope()) {
			// Copied so duplicates within the same batch are skipped too.
			Set<String> currentScopeRoots = new HashSet<>(getOldScopeRoots());
			monitor.setWorkRemaining(scopeRootObjects.size());
			for (MDFScopeRoot scopeRoot : scopeRootObjects) {
				// The tick comes before any checks so every root counts, even skipped ones.
				monitor.worked(1);
				if (!currentScopeRoots.contains(scopeRoot.getXmiid())) {
					MDFObject obj = _outermostPackage.getElementByXmiId(scopeRoot.getXmiid());
					// An XMIID that does not resolve falls back to the UUID; roots resolving to
					// nothing are skipped silently.
					if (obj == null) {
						obj = _outermostPackage.getElementByUUID(scopeRoot.getUuid());
					}
					if (obj != null) {
						// A new-object placeholder XMIID is overwritten on the passed MDFScopeRoot
						// with the element's real XMIID before it is stored.
						if (MDFObjectUtil.isNewObject(scopeRoot.getXmiid())) {
							scopeRoot.setXmiid(obj.getXMIID());
						}
						currentScopeRoots.add(scopeRoot.getXmiid());
						addToScope(scopeRoot);
					}
				}
			}
		}
	}

	protected IInternalMDFOutermostPackage getOutermostPackage() {
		return _outermostPackage;
	}

	/**
	 * Simple delegation
	 **/
	public IStatus loadScopeArtifacts(Set<MDFScopeRoot> newScopeRoots, Set<MDFScopeRoot> oldScopeRoots,
			boolean useScopeLoadToken, IProgressMonitor monitor) {
		// Passes this scope so the service can work against it.
		return _scopeLoadService.loadScopeArtifacts(newScopeRoots, oldScopeRoots, this, useScopeLoadToken, monitor);
	}

	public IStatus unloadScopeRoot(Set<Object> removedFromScope, Set<String> toBeIgnored,
			Collection<String> scopeRoots, IProgressMonitor monitor) {
		return _scopeLoadService.unloadScopeRoot(removedFromScope, toBeIgnored, scopeRoots, monitor);
	}

	@Override
	public IResultStatus<Set<MDFScopeRoot>> unloadAndLoadScopeArtifacts(IUnloadStrategy unloadStrategy,
			IMDFClientScopeHandler mdfClientScopeHandler, boolean scopeSwitch,
			IChildProgressMonitorManager monitor) {
		return _scopeLoadService.unloadAndLoadScopeArtifacts(unloadStrategy, mdfClientScopeHandler, this, scopeSwitch,
				monitor);
	}

	@Override
	public final Set<String> getScopeElementXmiids() {
		return getScopeElements().stream()
									.map(MDFScopeRoot::getXmiid)
									.collect(Collectors.toSet());
	}

	@Override
	public final Set<String> getTemporaryScopeElementXmiids() {
		return internalGetTemporaryScopeElementsStream().map(MDFScopeRoot::getXmiid)
														.collect(Collectors.toSet());
	}

	protected abstract Stream<MDFScopeRoot> internalGetTemporaryScopeElementsStream();

	@Override
	public void addAdditionalScopeRoots(Collection<String> additionalScopeRoots) {
		// Empty input is a no-op. Otherwise the change event fires even when every XMIID was
		// already present, unlike removeAdditionalScopeRoots, which fires only on a real change.
		if (additionalScopeRoots.isEmpty()) {
			return;
		}
		_additionalScopeRoots.addAll(additionalScopeRoots);
		fireAdditionalScopeRootsChanged();
	}

	@Override
	public Set<MDFScopeRoot> getAdditionalScopeRoots() {
		// Each call builds fresh MDFScopeRoot objects with a null UUID.
		return _additionalScopeRoots.stream()
									.map(xmiid -> new MDFScopeRoot(null, xmiid))
									.collect(Collectors.toSet());
	}

	@Override
	public Collection<String> getAdditionalScopeRootsXmiIds() {
		// Read-only view that reflects later changes to the underlying set.
		return Collections.unmodifiableSet(_additionalScopeRoots);
	}

	@Override
	public void clearAdditionalScopeRoots() {
		if (_additionalScopeRoots.isEmpty()) {
			return;
		}
		_additionalScopeRoots.clear();
		fireAdditionalScopeRootsChanged();
	}

	@Override
	public void removeAdditionalScopeRoots(Collection<String> scopeRoot) {
		if (scopeRoot.isEmpty()) {
			return;
		}
		if (_additionalScopeRoots.removeAll(scopeRoot)) {
			fireAdditionalScopeRootsChanged();
		}
	}

	private void fireAdditionalScopeRootsChanged() {
		// The event goes out only when the handler is a client scope handler; otherwise the change
		// is not announced.
		IMDFScopeHandler mdfScopeHandler = _outermostPackage.getMdfScopeHandler();
		if (mdfScopeHandler instanceof IMDFClientScopeHandler) {
			this.fireAdditionalScopeRootsChanged((IMDFClientScopeHandler) mdfScopeHandler);
		}
	}

	private static Set<String> createUndoableSet(IInternalMDFOutermostPackage outermostPackage) {
		// With no package, DB or context, a plain HashSet is used; otherwise an MDFUndoableHashSet
		// built from the context id.
		if (outermostPackage == null || outermostPackage.getDB() == null
				|| outermostPackage.getDB()
									.getContext() == null) {
			return new HashSet<>();
		}
		return MDFUndoableHashSet.build(outermostPackage.getDB()
														.getContext()
														.getId());
	}

	@Override
	public void replaceXmiids(Map<String, String> old2NewXmiids) {
		// Each entry re-keys the stored root and updates its XMIID in place; unknown old keys are
		// ignored. Chained mappings depend on iteration order. With A→B and B→C, if A is handled
		// first, A's root ends up under C.
		for (Map.Entry<String, String> oldToNewXmiidEntry : old2NewXmiids.entrySet()) {
			MDFScopeRoot outdatedScope = getScoopeRootMapInternal().remove(oldToNewXmiidEntry.getKey());
			if (outdatedScope != null) {
				outdatedScope.setXmiid(oldToNewXmiidEntry.getValue());
				getScoopeRootMapInternal().put(oldToNewXmiidEntry.getValue(), outdatedScope);
			}
		}
	}

	/**
	 * Must return the live, mutable map, since replaceXmiids removes and puts entries on it
	 * directly.
	 */
	protected abstract Map<String, MDFScopeRoot> getScoopeRootMapInternal();
}
