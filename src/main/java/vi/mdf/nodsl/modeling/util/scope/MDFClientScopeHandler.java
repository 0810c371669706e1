/*
 * Manages the client-side scopes of one outermost model package. It keeps registered scopes by
 * UUID, tracks the active scope, and remembers the roots of the last active scope across
 * deactivation. It also sets each artifact's in-scope and out-of-scope-navigable flags. Full
 * activation runs through activateScopeInternal: notify that the old scope is about to be
 * deactivated, reset flags, swap _activeScope, load artifacts through an unload strategy service,
 * set flags, then notify listeners. activateScopeForRamc is a lighter path used during model load
 * that marks subtrees directly. Most events reach listeners at once, while artifact add and remove
 * events are buffered until fireScopeDelayedChangeEvent. init registers a delta listener that
 * cleanup removes, and configure must run before scope definition mode can be toggled.
 */
package vi.mdf.nodsl.modeling.util.scope;

import aquintos.log.Log;
import aquintos.log.progress.ChildProgressMonitorManager;
import aquintos.log.progress.IChildProgressMonitor;
import aquintos.log.progress.IChildProgressMonitorManager;
import aquintos.mdf.MDFObjectProxy;
import aquintos.mdf.dblayer.IUnloadStrategy;
import aquintos.mdf.dblayer.StrategyHint;
import aquintos.mdf.scope.ActiveScopeRoots;
import aquintos.mdf.scope.IMDFClientScopeHandler;
import aquintos.mdf.scope.IMDFPredefinedScope;
import aquintos.mdf.scope.IMDFScope;
import aquintos.mdf.scope.IMDFScopeChangeListener;
import aquintos.mdf.scope.IMDFScopeConfiguration;
import aquintos.mdf.scope.IMDFScopeDefinitionStateMachine;
import aquintos.mdf.scope.IScopeDefinition;
import aquintos.mdf.scope.MDFScopeChangeEvent;
import aquintos.mdf.scope.MDFScopeRoot;
import aquintos.mdf.scope.state.IScopeStateProvider;
import aquintos.utilities.ISafeAutoCloseable;
import aquintos.utilities.NoOpSafeAutoClosable;
import aquintos.utilities.service.IShortTermedServiceUse;
import aquintos.utilities.service.MandatoryOSGiServiceUse;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFRuntimeException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFTag;
import ru.novosoft.mdf.ext.MofModelPackage;
import ru.novosoft.mdf.ext.undo.IMDFUndoActionsCollector;
import ru.novosoft.mdf.ext.undo.MDFUndoManager;
import ru.novosoft.mdf.impl.MDFInternalReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.internal.authority.IUnfilteredArtifactsAccess;
import vi.mdf.nodsl.modeling.internal.modelcache.IModelCacheAccess;
import vi.mdf.nodsl.modeling.util.ModelUtil;
import vi.mdf.nodsl.modeling.util.scope.state.FlagScopeStateProvider;
import vi.status.nodsl.base.IResultStatus;
import vi.status.nodsl.base.exception.StatusException;

public class MDFClientScopeHandler extends AbstractMDFScopeHandler implements Cloneable, IMDFClientScopeHandler
{
    /**
     * Prefix of the delta registration key; init and cleanup both append the listener's hashCode,
     * so they build the same key.
     */
    private static final String CHANGED_SCOPE_LISTENER = "ChangedScopeListener"; //$NON-NLS-1$

    /**
     * Registered scopes keyed by scope UUID; filled through addScope and exposed only as a
     * read-only view by getScopes.
     */
    private final Map<String, IMDFScope> _scopes = new HashMap<>();
    /**
     * Buffered ARTIFACTS_ADDED and ARTIFACTS_REMOVED events; the LinkedHashSet keeps arrival order
     * and drops equal events, and the buffer is cleared after each delayed dispatch.
     */
    private Collection<MDFScopeChangeEvent> _scopeDelayedChangeEvents = new LinkedHashSet<>();
    /**
     * Scope currently active, or null; most add and remove calls act on it, and
     * isScopeDefinitionMode requires it to be null.
     */
    private IMDFScope _activeScope;

    /**
     * Holds scope roots, additional roots and temporary roots while no scope is active, so they
     * can be put back when a scope is activated again.
     */
    private final LastActiveScopeInfos _lastActiveScope = new LastActiveScopeInfos();

    /**
     * Global override read first by isScopeActive; while true, scope reports inactive on every
     * thread whatever the thread-local flag says.
     */
    private boolean _isScopeDisabledForAllThreads;

    /**
     * Built by configure only when the configuration supports scope definition mode; stays null
     * otherwise.
     */
    private IMDFScopeDefinitionStateMachine _scopeDefinitionMode = null;
    private IMDFScopeConfiguration _scopeConfiguration;
    private IScopeStateProvider _scopeStateProvider = new FlagScopeStateProvider();
    /**
     * Stays null when the package is a MofModelPackage, and cleanup then skips deregistration.
     */
    private ChangedScopeListener _changedScopeListener;


    public MDFClientScopeHandler(IInternalMDFOutermostPackage outermostPackage)
    {
        super(outermostPackage);
    }

    /**
     * Registers this handler's ChangedScopeListener for model deltas, except for MofModelPackage
     * packages; cleanup removes it under the same key.
     */
    public void init()
    {
        if(!(_outermostPackage instanceof MofModelPackage))
        {
            // register itself for change notification

            _changedScopeListener = new ChangedScopeListener(this);
            _outermostPackage.registerDelta(CHANGED_SCOPE_LISTENER + _changedScopeListener.hashCode(), _changedScopeListener, false);
        }
    }

    /**
     * Acts only on the active scope and tells it that it is active; with no active scope nothing
     * happens.
     */
    public void removeFromScope(Collection<Object> scopeRootObjects, IProgressMonitor monitor)
    {
        if(_activeScope != null)
            _activeScope.removeFromScope(this, scopeRootObjects, true, monitor);
    }

    /**
     * Targets any registered scope; a null or unknown UUID does nothing, and the scope is told
     * whether it is the active one.
     */
    public void removeFromScope(Collection<Object> scopeRootObject, String scopeUUID, IProgressMonitor monitor)
    {
        if(scopeUUID != null)
        {
            IMDFScope scope = _scopes.get(scopeUUID);
            if(scope != null)
                scope.removeFromScope(this, scopeRootObject, _activeScope == scope, monitor);
        }
    }

    /**
     * Resets scope state of the active scope without clearing _activeScope. With dynamic load on
     * and last roots known, or with a random access model cache, only temporary elements are moved
     * aside. Otherwise every artifact's flags are cleared first. In both cases the additional
     * roots are saved last.
     */
    private void internalDeactivateScope()
    {
        IInternalMDFOutermostPackage outermostPackageImpl = getOutermostPackage();

        if(((!getLastActiveScopeXMIIDs().isEmpty() && outermostPackageImpl.getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated())
                || outermostPackageImpl.hasRandomAccessModelCache()))
            removeTemporaryScopeElements();
        else
        {
            // reset the scope flags of all artifacts

            try(MDFAutoCloseable unused = outermostPackageImpl.execWithDynamicLoadDisabled())
            {
                // Both suspensions are scoped by try-with-resources, so dynamic load and authority
                // management come back on exit even if the walk throws.
                try(MDFAutoCloseable unused2 = outermostPackageImpl.execWithAuthorityManagementDisabled())
                {
                    ((IUnfilteredArtifactsAccess)outermostPackageImpl).forEachArtifactUnfiltered((artifact) -> {
                        if(artifact instanceof MDFObject)
                        {
                            ((GMDObject)artifact).setInScope(false);
                            ((GMDObject)artifact).setOutOfScopeNavigable(false);
                        }
                    } );
                }
            }

            removeTemporaryScopeElements();
        }

        // Runs while _activeScope still references the old scope, so its additional roots reach
        // _lastActiveScope before the caller drops the scope.
        saveLastActiveAdditionalScopeRoots();
    }

    /**
     * Moves the temporary elements' XMI IDs into the last-active scope roots before clearing them
     * from the scope, so they are kept across the switch.
     */
    private void removeTemporaryScopeElements()
    {
        if(_activeScope != null && _activeScope.getTemporaryScopeElements() != null)
        {
            _lastActiveScope.addScopeRoots(_activeScope.getTemporaryScopeElementXmiids());
            _activeScope.clearTemporaryScopeElementCollection();
        }
    }

    /**
     * Replaces the stored roots rather than merging; a null argument leaves the set empty.
     */
    @Override
    public void setLastActiveScopeXMIIDs(Set<String> scopeRootXmiids)
    {
        _lastActiveScope.clearScopeRoots();
        if(scopeRootXmiids != null)
            _lastActiveScope.addScopeRoots(scopeRootXmiids);
    }

    @Override
    public Collection<String> getLastActiveScopeXMIIDs()
    {
        return _lastActiveScope.getScopeRoots();
    }

    /**
     * Model-load entry point; uses the lighter RAMC path without progress reporting or undo
     * suspension.
     */
    public IStatus activateScopeDuringModelLoad(String scopeUUID)
    {
        return activateScopeForRamc(scopeUUID);
    }

    @Override
    public IStatus activateScope(String scopeUUID, IProgressMonitor monitor)
    {
        return activateScopeInternal(scopeUUID, false, monitor);
    }

    /**
     * A null UUID only deactivates. Otherwise 100 progress units are shared by child monitors from
     * the manager, and undo is suspended for the whole switch. scopeRootsLoaded true skips
     * loadScope; activateScope always passes false.
     */
    private IStatus activateScopeInternal(String scopeUUID, boolean scopeRootsLoaded, IProgressMonitor monitor)
    {
        IStatus status = Status.OK_STATUS;

        if(scopeUUID == null)
            deactivateActiveScope(monitor);
        else
        {
            SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
            IChildProgressMonitorManager manager = new ChildProgressMonitorManager(subMonitor, 7, Messages.getString("MDFClientScopeHandler.activateScope")); //$NON-NLS-1$
            try
            {
                try(ISafeAutoCloseable unused = suspendUndo())
                {
                    // Re-activating the same scope skips unloading and loading but re-applies the
                    // locked-object flags and still fires the activation events.
                    if(scopeAlreadyActive(scopeUUID))
                    {
                        setFlagsForLockedOutOfScope();

                        // scope already set; fire change event anyway

                        fireScopeActivated(scopeUUID, monitor);
                        fireScopePostActivated(scopeUUID);
                        return Status.OK_STATUS;
                    }

                    subMonitor.checkCanceled();

                    ModelUtil.checkModelIntegrityIfEnabled(getOutermostPackage());

                    // True when another scope was active; loadScope hands it to the scope's unload
                    // and load step to tell a switch from a first activation.
                    boolean scopeSwitch = _activeScope != null;

                    IMDFScope mdfScope = null;
                    // Deactivation phase in three ticks: notify that the old scope is about to be
                    // deactivated, reset its flags, swap in the new scope and leave definition
                    // mode.
                    IChildProgressMonitor nextChildProgressmonitor = manager.getNextChildProgressmonitor(Messages.getString("MDFClientScopeHandler.subTask.deactivate"), 10); //$NON-NLS-1$
                    try
                    {
                        SubMonitor split = SubMonitor.convert(nextChildProgressmonitor, 3);

                        // deactivate last scope
                        fireScopeDeactivated(_activeScope);

                        split.worked(1);

                        internalDeactivateScope();

                        split.worked(1);

                        subMonitor.checkCanceled();

                        // Throws MDFRuntimeException for an unknown UUID, at a point where the old
                        // scope's flags are already reset.
                        mdfScope = getScopeByUUID(scopeUUID);

                        // Must be set before loadScope, which reads _activeScope rather than a
                        // parameter.
                        _activeScope = mdfScope;

                        deactivateScopeDefinitionMode();

                        split.worked(1);
                    }
                    finally
                    {
                        if(nextChildProgressmonitor != null)
                            nextChildProgressmonitor.close();
                    }

                    // When roots are already loaded, setScopeFlags receives this empty set.
                    Set<MDFScopeRoot> possibleNewScopeRoots = new HashSet<>();
                    if(!scopeRootsLoaded)
                    {
                        // activate new scope

                        possibleNewScopeRoots = loadScope(manager, scopeSwitch);
                    }

                    // Activation phase: 30 of 100 units go to flag setting and 70 to
                    // post-processing, of which 65 are reported after the listeners ran.
                    nextChildProgressmonitor = manager.getNextChildProgressmonitor(Messages.getString("MDFClientScopeHandler.subtask.activate"), 10); //$NON-NLS-1$
                    try
                    {
                        SubMonitor split = SubMonitor.convert(nextChildProgressmonitor, 100);
                        setScopeFlags(split.split(30), mdfScope, possibleNewScopeRoots);

                        split.split(70).subTask(Messages.getString("MDFClientScopeHandler.subtask.postProcessing")); //$NON-NLS-1$

                        fireScopeActivated(scopeUUID, monitor);

                        split.worked(65);

                        // Records the new roots as last active so they survive a later
                        // deactivation or model reload.
                        setLastActiveScopeXMIIDs(getActiveScopeRootXmiids(true));

                        nextChildProgressmonitor.done();
                    }
                    finally
                    {
                        if(nextChildProgressmonitor != null)
                            nextChildProgressmonitor.close();
                    }

                    // mdfScope cannot be null here, because getScopeByUUID throws instead of
                    // returning null.
                    Log.printInfoText("Activate scope ''{0}'' with UUID ''{1}'', root elements: {2}", mdfScope.getName(), mdfScope.getScopeUUID(), mdfScope.getScopeElementXmiids()); //$NON-NLS-1$

                    fireScopePostActivated(scopeUUID);
                }
            }
            catch(OperationCanceledException ex)
            {
                // synthetic status to inform user
                deactivateScope(subMonitor);
                // Cancellation deactivates whatever scope is now active, which may already be the
                // new one, and reports a CANCEL status instead of throwing.
                status = new Status(IStatus.CANCEL, "vi.mdf.nodsl.modeling.legacy.util", Messages.getString("MDFClientScopeHandler.activateScopeCanceled")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            catch(StatusException ex)
            {
                // A StatusException whose status is null or not CANCEL is returned unchanged; a
                // CANCEL status is replaced by the localized cancel status. Both cases then
                // deactivate.
                if(ex.getStatus() == null || ex.getStatus().getSeverity() != IStatus.CANCEL)
                {
                    status = ex.getStatus();
                }
                else
                    status = new Status(IStatus.CANCEL, "vi.mdf.nodsl.modeling.legacy.util", Messages.getString("MDFClientScopeHandler.activateScopeCanceled"));  //$NON-NLS-1$//$NON-NLS-2$

                deactivateScope(subMonitor);
            }
            finally
            {
                subMonitor.done();
            }
        }

        // Reached on every path except the early return for an already-active scope, so the
        // default-value service is reinitialised after each real change.
        getOutermostPackage().forceReInitDefaultValueService();

        return status;
    }

    /**
     * Only undo managers that collect actions can be suspended; other managers get a no-op
     * closeable, so callers can always use try-with-resources.
     */
    private ISafeAutoCloseable suspendUndo()
    {
        MDFUndoManager undoManager = getOutermostPackage().getUndoManager();
        if(undoManager instanceof IMDFUndoActionsCollector)
            return ((IMDFUndoActionsCollector)undoManager).execWithSuspended();
        else
            return ISafeAutoCloseable.NOOP;
    }

    /**
     * Without model cache access this reports false, so re-activating the same UUID takes the full
     * unload and load path.
     */
    private boolean scopeAlreadyActive(String scopeUUID)
    {
        if(getOutermostPackage().getModelCacheAccess() == null)
            return false;

        return _activeScope != null && Objects.equals(_activeScope.getScopeUUID(), scopeUUID);
    }

    private void saveLastActiveAdditionalScopeRoots()
    {
        if(_activeScope != null)
            setLastActiveAdditionalScopeRoots(_activeScope.getAdditionalScopeRootsXmiIds());
    }

    public void setLastActiveAdditionalScopeRoots(Collection<String> additionalScopeRootsXmiIds)
    {
        _lastActiveScope.setAdditionalScopeRoots(additionalScopeRootsXmiIds);
    }

    @Override
    public Collection<String> getLastActiveAdditionalScopeRoots()
    {
        return _lastActiveScope.getAdditionalScopeRoots();
    }

    /**
     * Sets _activeScope directly, without pre-deactivation events or flag reset for a previous
     * scope. It fires pre-activated and activated but not post-activated. Roots are then marked in
     * place, and roots with proxy children are reloaded afterwards.
     */
    private IStatus activateScopeForRamc(String scopeUUID)
    {
        deactivateScopeDefinitionMode();

        IMDFScope mdfScope = getScopeByUUID(scopeUUID);
        _activeScope = mdfScope;

        fireScopeActivated(scopeUUID, new NullProgressMonitor());

        // Must be read before the next line overwrites the last roots. An empty set is taken to
        // mean the previous state was scope definition mode, which sends roots whose subtrees hold
        // proxies to a reload.
        boolean previousScopeWasScopeDefinitionMode = getLastActiveScopeXMIIDs().isEmpty();

        setLastActiveScopeXMIIDs(getActiveScopeRootXmiids(true));

        // Runs after the new roots are recorded, so additional roots are checked against the scope
        // just activated.
        Collection<String> additionalScopeRootsInScope = removeInvalidLastActiveScopeRoots();

        _activeScope.addAdditionalScopeRoots(getLastActiveAdditionalScopeRoots());
        // Temporary roots kept while no scope was active are added with the scope load token and
        // loading on, without a monitor.
        addToActiveScope(_lastActiveScope.getTemporaryScopeRoots(), true, null);

        // Collected after the additions above, so additional and temporary roots are also marked,
        // and markAsNavigable can stop at any of them.
        Set<String> allScopeRoots = _activeScope.getAllScopeRoots().stream().map(r -> r.getXmiid()).collect(Collectors.toSet());
        Set<String> scopeRootsToReload = new HashSet<>();

        // Scope filtering and dynamic load are both off, so lookups see every loaded element
        // without loading more; unresolvable XMI IDs are skipped.
        try(MDFAutoCloseable unused = execWithDisabledScope())
        {
            try(MDFAutoCloseable unused2 = getOutermostPackage().execWithDynamicLoadDisabled())
            {
                for(String xmiid : allScopeRoots)
                {
                    MDFObject elementByXmiId = getOutermostPackage().getElementByXmiId(xmiid);
                    if(elementByXmiId != null)
                    {
                        // Roots with unloaded proxy children are left unmarked here and handled by
                        // reloadScopeRoots.
                        if(previousScopeWasScopeDefinitionMode && isAnyMDFObjectProxyInScopeRootSubtree(elementByXmiId))
                        {
                            scopeRootsToReload.add(xmiid);
                            continue;
                        }

                        markTreeAsInScope(elementByXmiId);
                        // Flags the ancestors of each root as navigable but not in scope, stopping
                        // at the first ancestor that is itself a scope root.
                        markAsNavigable(elementByXmiId.refImmediateComposite(), allScopeRoots);
                    }
                }

                setFlagsForLockedOutOfScope();
            }
        }

        // Called after the dynamic-load suspension has closed, since the reload goes through the
        // dynamic load service.
        reloadScopeRoots(allScopeRoots, scopeRootsToReload);

        Log.printInfoText("Scope activation during ramc model load: Activated scope {0}:{1} - Scope Roots: {2}", scopeUUID, _activeScope.getName(), allScopeRoots); //$NON-NLS-1$

        // write information about the active scope to the model cache
        IModelCacheAccess cacheAccess = getOutermostPackage().getModelCacheAccess();
        if(cacheAccess != null)
            cacheAccess.writeAdditionalInformation();

        // The INFO status lists the additional roots that turned out to lie inside the scope and
        // were dropped.
        if(additionalScopeRootsInScope.isEmpty())
            return Status.OK_STATUS;

        String message = "The server sent additional scope roots that are within the scope:\n" + additionalScopeRootsInScope; //$NON-NLS-1$
        return new Status(IStatus.INFO, "vi.mdf.nodsl.modeling.legacy.util", message); //$NON-NLS-1$
    }

    /**
     * Loads the deferred roots through the dynamic load service, then marks their subtrees and
     * ancestors as the main loop in activateScopeForRamc would. Each root is resolved again after
     * the load and used without a null check.
     */
    private void reloadScopeRoots(Set<String> allScopeRoots, Set<String> scopeRootsToReload)
    {
        if(scopeRootsToReload.isEmpty())
            return;

        Log.printInfoText("Start reloading scope roots containing MDFObjectProxies as children."); //$NON-NLS-1$

        _outermostPackage.getDB().getDynamicLoadService().loadScopeByXmiids(_outermostPackage.getDB(), scopeRootsToReload, new ArrayList<>(), false, true, new NullProgressMonitor());

        for(String xmiid : scopeRootsToReload)
        {
            MDFObject elementByXmiId = getOutermostPackage().getElementByXmiId(xmiid);
            markTreeAsInScope(elementByXmiId);
            markAsNavigable(elementByXmiId.refImmediateComposite(), allScopeRoots);
        }

        Log.printInfoText("Reloaded scope roots with xmiid " + scopeRootsToReload + " containing MDFObjectProxies as children."); //$NON-NLS-1$//$NON-NLS-2$
    }
    /**
     * Depth-first over composite children. Returns true at the first proxy child, unless the class
     * of the element holding it is tagged for triggered lazy loading. Example: root A, child B,
     * grandchild proxy P gives true, unless B's class carries the tag.
     */
    private boolean isAnyMDFObjectProxyInScopeRootSubtree(MDFObject element)
    {
        InternalMDFObject object = (InternalMDFObject)element;
        for(Iterator<MDFInternalReference> iter = object.mdfCreateInternalReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.COMPOSITE_CHILDREN)); iter.hasNext();)
        {
            MDFInternalReference reference = iter.next();
            for(Object internalObject : reference)
            {
                if(internalObject instanceof MDFObjectProxy && !isOnDemandLoadedArtifact(element))
                    return true;

                if(internalObject instanceof MDFObject && isAnyMDFObjectProxyInScopeRootSubtree((MDFObject)internalObject))
                    return true;
            }
        }
        return false;
    }

    private boolean isOnDemandLoadedArtifact(MDFObject element)
    {
        return element.mdfGetClass().mdfGetTags().contains(MDFTag.TRIGGERED_LAZY_LOADING);
    }

    /**
     * Keeps only additional roots that resolve and lie outside the active scope. Example: X
     * unresolvable, Y inside a root, Z outside gives X and Y removed, Z kept, and [Y] returned. It
     * edits _lastActiveScope's set directly through the iterator.
     */
    private Collection<String> removeInvalidLastActiveScopeRoots()
    {
        ActiveScopeRoots activeScopeRootXmiids = getActiveScopeRootXmiids();

        Collection<String> additionalScopeRootsInScope = new ArrayList<>();

        for(Iterator<String> iterator = _lastActiveScope._additionalScopeRootXmiids.iterator(); iterator.hasNext();)
        {
            String xmiId = iterator.next();
            MDFObject elementByXmiId = getOutermostPackage().getElementByXmiId(xmiId);
            if(elementByXmiId != null && !MDFScopeUtil.isInScope(elementByXmiId, activeScopeRootXmiids))
                continue;
            iterator.remove();
            if(elementByXmiId != null)
                additionalScopeRootsInScope.add(xmiId);
        }
        return additionalScopeRootsInScope;
    }

    /**
     * Gathers the XMI IDs of this client's own exclusive and shared locks. Each one that resolves
     * and lies outside the active roots is marked navigable; scope filtering is off during lookup
     * so out-of-scope objects are found.
     */
    private void setFlagsForLockedOutOfScope()
    {
        ActiveScopeRoots activeScopeRoots = getActiveScopeRootXmiids();

        Set<String> lockedXmiIds = new HashSet<>(getOutermostPackage().getDB().getOwnExclusiveLockObjects().keySet());
        lockedXmiIds.addAll(getOutermostPackage().getDB().getOwnSharedLockObjects().keySet());

        try(MDFAutoCloseable unused = getOutermostPackage().getMdfScopeHandler().execWithDisabledScope())
        {
            for(String xmiid : lockedXmiIds)
            {
                MDFObject elementByXmiId = getOutermostPackage().getElementByXmiId(xmiid);
                if(elementByXmiId != null)
                {
                    boolean inScope = MDFScopeUtil.isInScope(elementByXmiId, activeScopeRoots);
                    if(!inScope)
                    {
                        // locked objects that are out of scope are marked as navigable
                        MDFScopeUtil.markAsNavigable(elementByXmiId);
                    }
                }
            }
        }
    }

    /**
     * Throws MDFRuntimeException instead of returning null for an unknown UUID.
     */
    private IMDFScope getScopeByUUID(String scopeUUID)
    {
        IMDFScope mdfScope = getScopes().get(scopeUUID);
        if(mdfScope == null)
            throw new MDFRuntimeException(MessageFormat.format("There is no scope with UUID {0} defined", scopeUUID)); //$NON-NLS-1$
        return mdfScope;
    }

    /**
     * Borrows the IUnloadStrategy OSGi service for the try block only. A result of WARNING or
     * worse becomes a StatusException for activateScopeInternal. SCOPE_LOADED is fired only on
     * success, before the cancellation check.
     */
    private Set<MDFScopeRoot> loadScope(IChildProgressMonitorManager manager, boolean scopeSwitch) throws StatusException
    {
        ModelUtil.checkModelIntegrityIfEnabled(getOutermostPackage());

        try(IShortTermedServiceUse<IUnloadStrategy> serviceUse = new MandatoryOSGiServiceUse<>(getClass(), IUnloadStrategy.class))
        {
            IUnloadStrategy unloadStrategy = serviceUse.getService();
            IResultStatus<Set<MDFScopeRoot>> resultStatus = _activeScope.unloadAndLoadScopeArtifacts(unloadStrategy, this, scopeSwitch, manager);

            if(resultStatus.getSeverity() >= IStatus.WARNING)
                throw new StatusException(resultStatus);

            fireScopeLoaded(_activeScope.getScopeUUID());
            manager.checkCanceled();
            return resultStatus.getResult();
        }
    }

    private void setScopeFlags(IProgressMonitor monitor, IMDFScope mdfScope, Set<MDFScopeRoot> scopeRootsLoaded)
    {
        ModelUtil.checkModelIntegrityIfEnabled(getOutermostPackage());

        // With dynamic load, scopes other than MDFScope get no flags at all, so the clearing below
        // is skipped for them too.
        if(getOutermostPackage().getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated() && !(mdfScope instanceof MDFScope))
            return; // with dynamic load, only MDFScope instances get scope flags

        clearAllScopeFlags(getOutermostPackage());

        monitor.subTask(Messages.getString("MDFClientScopeHandler.activateScope")); //$NON-NLS-1$
        // set scope after loading
        mdfScope.setScopeFlags(_activeScope.getAllScopeRoots(), null, monitor);
        setFlagsForLockedOutOfScope();

        monitor.worked(1);
    }

    /**
     * Clears both flags on every artifact, but only when the hint forces loading the entire scope;
     * otherwise it returns at once.
     */
    private static void clearAllScopeFlags(IInternalMDFOutermostPackage outermostPackage)
    {
        // only loaded objects are affected

        if(!StrategyHint.isForceLoadEntireScope())
            return;

        ((IUnfilteredArtifactsAccess)outermostPackage).forEachArtifactUnfiltered((artifact) -> {
            if(artifact instanceof GMDObject)
            {
                ((GMDObject)artifact).setInScope(false);
                ((GMDObject)artifact).setOutOfScopeNavigable(false);
            }
        } );
    }

    /**
     * Null-safe overload: a first activation, with no previous scope, fires no pre-deactivation
     * event.
     */
    private void fireScopeDeactivated(IMDFScope lastActiveScope)
    {
        if(lastActiveScope != null)
        {
            firePreScopeDeactivated(lastActiveScope.getScopeUUID());
        }
    }

    @Override
    public IStatus deactivateActiveScope(IProgressMonitor monitor)
    {
        return deactivateScope(monitor);
    }

    /**
     * Order: pre-deactivate event, flag reset, _activeScope cleared, definition mode entered,
     * deactivated event. The reset runs first because internalDeactivateScope reads _activeScope.
     * With no active scope it only returns OK.
     */
    private IStatus deactivateScope(IProgressMonitor monitor)
    {
        if(_activeScope != null)
        {
            monitor.beginTask(Messages.getString("MDFClientScopeHandler.deactivateScope"), 3); //$NON-NLS-1$

            String activeScopeUUID = _activeScope.getScopeUUID();

            firePreScopeDeactivated(activeScopeUUID);

            Log.printInfoText("Deactivate scope ''{0}'' with UUID ''{1}''", _activeScope.getName(), _activeScope.getScopeUUID()); //$NON-NLS-1$

            monitor.worked(1);

            internalDeactivateScope();

            _activeScope = null;

            activateScopeDefinitionMode();

            monitor.worked(2);

            // Uses the UUID captured before _activeScope was cleared.
            fireScopeDeactivated(activeScopeUUID);

            ModelUtil.checkModelIntegrityIfEnabled(getOutermostPackage());
        }

        return Status.OK_STATUS;
    }

    /**
     * Fires pre-activated and then activated with the same progress monitor, each to every
     * listener before the next.
     */
    private void fireScopeActivated(String scopeUUID, IProgressMonitor progress)
    {
        MDFScopeChangeEvent activateEvent = new MDFScopeChangeEvent(scopeUUID, MDFScopeChangeEvent.MDFScopeChangeEventType.SCOPE_PRE_ACTIVATED, getOutermostPackage());
        fireScopeChangeEvent(activateEvent, progress);


        activateEvent = new MDFScopeChangeEvent(scopeUUID, MDFScopeChangeEvent.MDFScopeChangeEventType.SCOPE_ACTIVATED, getOutermostPackage());
        fireScopeChangeEvent(activateEvent, progress);
    }

    private void fireScopePostActivated(String scopeUUID)
    {
        MDFScopeChangeEvent activateEvent = new MDFScopeChangeEvent(scopeUUID, MDFScopeChangeEvent.MDFScopeChangeEventType.SCOPE_POST_ACTIVATED, getOutermostPackage());
        fireScopeChangeEvent(activateEvent);
    }

    private void fireScopeDeactivated(String activeScopeUUID)
    {
        MDFScopeChangeEvent scopeChangeEvent = new MDFScopeChangeEvent(activeScopeUUID, MDFScopeChangeEvent.MDFScopeChangeEventType.SCOPE_DEACTIVATED, getOutermostPackage());
        fireScopeChangeEvent(scopeChangeEvent);
    }

    private void firePreScopeDeactivated(String activeScopeUUID)
    {
        MDFScopeChangeEvent deactivateEvent = new MDFScopeChangeEvent(activeScopeUUID, MDFScopeChangeEvent.MDFScopeChangeEventType.SCOPE_PRE_DEACTIVATE, getOutermostPackage());
        fireScopeChangeEvent(deactivateEvent);
    }

    @Override
    public void fireScopeChangeEvent(final MDFScopeChangeEvent scopeChangeEvent)
    {
        fireScopeChangeEvent(scopeChangeEvent, new NullProgressMonitor());
    }

    /**
     * Artifact add and remove events are only buffered until fireScopeDelayedChangeEvent; every
     * other type reaches listeners right away.
     */
    public void fireScopeChangeEvent(final MDFScopeChangeEvent scopeChangeEvent, IProgressMonitor progress)
    {
        switch(scopeChangeEvent.getScopeChangeEventType())
        {
            case ARTIFACTS_ADDED, ARTIFACTS_REMOVED ->
            {
                // store the event for the delayed change event
                _scopeDelayedChangeEvents.add(scopeChangeEvent);
            }
            default ->
            {
                informScopeChangeListeners(scopeChangeEvent, progress);
            }
        }
    }

    /**
     * Informs the scope listeners if there are events but <b>does not check if the scope was disabled.</b>
     */
    public void fireScopeDelayedChangeEvent()
    {
        if(_scopeDelayedChangeEvents.isEmpty())
            return;

        try
        {
            // Safe runner is used so that an exception in one listener does not stop notification of the other listeners

            for(final IMDFScopeChangeListener listener : new ArrayList<>(getScopeChangeListeners()))
            {
                SafeRunner.run(new ISafeRunnable()
                {
                    @Override
                    public void run() throws Exception
                    {
                        // Every listener receives the same buffered collection, which the finally
                        // block clears only after all listeners have run.
                        listener.scopeChanged(_scopeDelayedChangeEvents, new NullProgressMonitor());
                    }

                    @Override
                    public void handleException(Throwable exception)
                    {
                        Log.logException("Error in fireScopeChangeEvent: event listener={0}", exception, listener); //$NON-NLS-1$
                    }
                });
            }
        }
        finally
        {
            // delayed event stores the list of events and has to be cleared after processing
            _scopeDelayedChangeEvents.clear();
        }
    }

    /**
     * Iterates over a copy, so listeners may register or unregister during dispatch without
     * disturbing the loop.
     */
    private void informScopeChangeListeners(final MDFScopeChangeEvent scopeChangeEvent, IProgressMonitor progress)
    {
        // Safe runner is used so that an exception in one listener does not stop notification of the other listeners

        for(final IMDFScopeChangeListener listener : new ArrayList<>(getScopeChangeListeners()))
        {
            SafeRunner.run(new ISafeRunnable()
            {
                @Override
                public void run() throws Exception
                {
                    listener.scopeChanged(scopeChangeEvent, progress);
                }

                @Override
                public void handleException(Throwable exception)
                {
                    Log.logException("Error in fireScopeChangeEvent: event type={0}", exception, scopeChangeEvent.getScopeChangeEventType()); //$NON-NLS-1$
                }
            });
        }
    }

    /**
     * The global disable wins; otherwise an active scope and this thread's flag from
     * _isScopeActiveThreadLocal must both hold.
     */
    @Override
    public boolean isScopeActive()
    {
        if(_isScopeDisabledForAllThreads)
            return false;

        if(_activeScope != null && _isScopeActiveThreadLocal.get())
            return true;

        return false;
    }

    /**
     * True only when the model-level conditions hold and no scope is active.
     */
    @Override
    public boolean isScopeDefinitionMode()
    {
        if(isScopeDefinitionModeWithoutActiveScopeCheck() && _activeScope == null)
            return true;

        return false;
    }

    /**
     * Depends only on partial model support and the force-load hint, never on _activeScope.
     */
    @Override
    public boolean isScopeDefinitionModeWithoutActiveScopeCheck()
    {
        boolean isDynamicLoadActive = getOutermostPackage().getDB().getDatabaseSupportKnowledge().isPartialModelSupportActivated();

        boolean forceLoadEntireScope = StrategyHint.isForceLoadEntireScope();

        if(isDynamicLoadActive && forceLoadEntireScope)
            return true;

        return false;
    }

    /**
     * The previous value is saved when the closeable is created and restored on close, so nested
     * uses unwind when closed in reverse order. The field is shared by all threads.
     */
    public MDFAutoCloseable execWithDisabledScopeForAllThreads()
    {
        return new MDFAutoCloseable()
        {
            private Boolean _oldState;
            {
                _oldState = _isScopeDisabledForAllThreads;
                _isScopeDisabledForAllThreads = true;
            }
            @Override
            public void close()
            {
                _isScopeDisabledForAllThreads = _oldState;
            }
        };
    }

    @Override
    public Map<String, IMDFScope> getScopes()
    {
        return Collections.unmodifiableMap(_scopes);
    }

    @Override
    protected void addScope(String scopeUUID, IMDFScope scope)
    {
        _scopes.put(scopeUUID, scope);
    }

    public IMDFScope getScope(String scopeUUID)
    {
        return _scopes.get(scopeUUID);
    }

    @Override
    public String getActiveScopeUUID()
    {
        if(_activeScope != null)
            return _activeScope.getScopeUUID();

        return null;
    }

    @Override
    public IMDFScope getActiveScope()
    {
        return _activeScope;
    }

    public String getActiveScopeName()
    {
        if(_activeScope != null)
            return _activeScope.getName();

        return null;
    }

    /**
     * Pushes the old-to-new XMI ID map to every registered scope, active or not.
     */
    public void updateChangedXMIIDs(Map<String, String> old2new)
    {
        for(IMDFScope scope : _scopes.values())
        {
            scope.replaceXmiids(old2new);
        }
    }

    /**
     * Disposes any previous state machine before replacing the configuration, and builds a new one
     * only when the configuration supports definition mode.
     */
    public void configure(IMDFScopeConfiguration scopeConfiguration)
    {
        if(_scopeDefinitionMode != null)
        {
            _scopeDefinitionMode.dispose();
            _scopeDefinitionMode = null;
        }

        _scopeConfiguration = scopeConfiguration;

        if(scopeConfiguration.hasScopeDefinitionModeSupport())
            _scopeDefinitionMode = MDFScopeDefinitionModeStateMachine.build(getOutermostPackage());
    }

    /**
     * Returns false when unconfigured or unsupported, and logs an error if support is on but no
     * state machine exists.
     */
    @Override
    public boolean activateScopeDefinitionMode()
    {
        if(_scopeConfiguration == null || !_scopeConfiguration.hasScopeDefinitionModeSupport())
            return false;

        if(_scopeDefinitionMode == null)
        {
            Log.errorMessage("Missing scope definition mode state machine."); //$NON-NLS-1$
            return false;
        }

        _scopeDefinitionMode.activateScopeDefinitionMode();
        return true;
    }

    @Override
    public boolean deactivateScopeDefinitionMode()
    {
        if(_scopeConfiguration == null || !_scopeConfiguration.hasScopeDefinitionModeSupport())
            return false;

        if(_scopeDefinitionMode == null)
        {
            Log.errorMessage("Missing scope definition mode state machine."); //$NON-NLS-1$
            return false;
        }

        _scopeDefinitionMode.deactivateScopeDefinitionMode();
        return true;
    }

    /**
     * The filter is lifted only while in definition mode; otherwise a no-op closeable is returned.
     */
    @Override
    public ISafeAutoCloseable execWithScopeDefinitionModelFiltersDisabled()
    {
        if(isScopeDefinitionMode() && _scopeDefinitionMode != null)
            return _scopeDefinitionMode.execWithScopeFilterDisabled();

        return new NoOpSafeAutoClosable();
    }

    /**
     * The configuration is dropped only together with an existing state machine; the delta
     * listener is removed under the same key init built.
     */
    @Override
    public void cleanup()
    {
        if(_scopeDefinitionMode != null)
        {
            _scopeConfiguration = null;
            _scopeDefinitionMode.dispose();
            _scopeDefinitionMode = null;
        }

        if(_changedScopeListener != null)
            _outermostPackage.deregisterDelta(CHANGED_SCOPE_LISTENER + _changedScopeListener.hashCode(), false);

        super.cleanup();
    }

    @Override
    public void fireScopeLoaded(String activeScopeUUID)
    {
        MDFScopeChangeEvent scopeEvent = new MDFScopeChangeEvent(activeScopeUUID, MDFScopeChangeEvent.MDFScopeChangeEventType.SCOPE_LOADED, getOutermostPackage());
        fireScopeChangeEvent(scopeEvent);
    }

    /**
     * Unknown UUIDs throw; scopes that are not predefined are left unchanged and OK is returned.
     */
    public IStatus updatePredefinedScope(String scopeUUID, IScopeDefinition scopeDefinition, boolean isActiveScope, IProgressMonitor monitor)
    {
        IMDFScope scope = getScopeAndCheck(scopeUUID);

        if(scope.isPredefined())
        {
            IMDFPredefinedScope predefinedScope = (IMDFPredefinedScope)scope;
            return predefinedScope.updateScope(this, scopeDefinition, isActiveScope, monitor);
        }
        return Status.OK_STATUS;
    }

    private IMDFScope getScopeAndCheck(String scopeUUID)
    {
        IMDFScope scope = getScopes().get(scopeUUID);

        if(scope == null)
            throw new MDFRuntimeException(String.format("Scope with id %s not registered", scopeUUID)); //$NON-NLS-1$

        return scope;
    }

    /**
     * Requires an active scope. It wraps the objects as roots, flagged temporary if asked, and
     * adds them with the scope load token.
     */
    @Override
    public IStatus addToActiveScope(Collection<? extends MDFObject> scopeRootObjects, boolean addToTemporaryScope, boolean loadObjects, IProgressMonitor progressMonitor)
    {
        assureActiveScope();

        Set<MDFScopeRoot> scopeRootsOfArtifacts = MDFScopeRoot.create(scopeRootObjects, addToTemporaryScope);

        return addToScope(scopeRootsOfArtifacts, loadObjects, _activeScope.getScopeUUID(), true, progressMonitor);
    }

    /**
     * With no active scope, the roots replace the stored temporary roots, which
     * activateScopeForRamc adds later. Otherwise they join the active scope without loading
     * objects. Each root carries no object, only its XMI ID and the temporary flag.
     */
    public void addTemporaryScopeRoots(Collection<String> temporaryScopeRoots)
    {
        Set<MDFScopeRoot> scopeRoots = new HashSet<>();

        for(String xmiId : temporaryScopeRoots)
        {
            MDFScopeRoot mdfScopeRoot = new MDFScopeRoot(null, xmiId, true);
            scopeRoots.add(mdfScopeRoot);
        }

        if(_activeScope == null)
        {
            _lastActiveScope.setTemporaryScopeRoots(scopeRoots);
            return;
        }

        // add the roots as temporary elements of the active scope

        addToScope(scopeRoots, false, _activeScope.getScopeUUID(), true, new NullProgressMonitor());
    }

    /**
     * Works on any registered scope by UUID and never loads objects.
     */
    public void addToScope(Collection<? extends MDFObject> scopeRootObjects, boolean addToTemporaryScope, String scopeUUID)
    {
        Set<MDFScopeRoot> scopeRootsOfArtifacts = MDFScopeRoot.create(scopeRootObjects, addToTemporaryScope);
        addToScope(scopeRootsOfArtifacts, false, scopeUUID, true, new NullProgressMonitor());
    }

    /**
     * Requires an active scope and always loads objects; the caller decides whether the scope load
     * token is used.
     */
    public IStatus addToActiveScope(Set<MDFScopeRoot> scopeRootObjects, boolean useScopeLoadToken, IProgressMonitor monitor)
    {
        assureActiveScope();

        return addToScope(scopeRootObjects, true, _activeScope.getScopeUUID(), useScopeLoadToken, monitor);
    }

    private void assureActiveScope()
    {
        if(_activeScope == null)
            throw new MDFRuntimeException("There is no active scope set!"); //$NON-NLS-1$
    }

    /**
     * Unknown UUIDs throw; the scope is told whether it is the active one.
     */
    private IStatus addToScope(Set<MDFScopeRoot> scopeRootObjects, boolean loadObjects, String scopeUUID, boolean useScopeLoadToken, IProgressMonitor monitor)
    {
        IMDFScope scope = _scopes.get(scopeUUID);
        if(scope != null)
            return scope.addToScope(scopeRootObjects, _activeScope == scope, loadObjects, useScopeLoadToken, monitor);
        else
            throw new MDFRuntimeException(MessageFormat.format("Scope with UUID {0} not found.", scopeUUID)); //$NON-NLS-1$
    }

    @Override
    public IScopeStateProvider getScopeStateProvider()
    {
        return _scopeStateProvider;
    }

    @Override
    public void clearAdditionalScopeRoots()
    {
        if(_activeScope != null)
            _activeScope.clearAdditionalScopeRoots();
    }

    /**
     * Falls back to the last-active additional roots when no scope is active.
     */
    @Override
    public Collection<String> getAdditionalScopeRoots()
    {
        if(_activeScope != null)
            return _activeScope.getAdditionalScopeRootsXmiIds();

        return _lastActiveScope.getAdditionalScopeRoots();
    }


    /**
     * Without an active scope, roots are rebuilt from the last-active XMI IDs with no object
     * attached.
     */
    @Override
    public Set<MDFScopeRoot> getActiveScopeRootObjects()
    {
        IMDFScope mdfScope = getActiveScope();
        if(mdfScope != null)
            return super.getActiveScopeRootObjects();
        else
            return _lastActiveScope.getScopeRoots().stream().map(r -> new MDFScopeRoot(null, r)).collect(Collectors.toSet());
    }

    public boolean isAdditionalScopeRoot(String xmiId)
    {
        if(_activeScope != null)
            return _activeScope.getAdditionalScopeRootsXmiIds().contains(xmiId);

        return false;
    }
    /**
     * Stored on the last-active info when no scope is active, so activateScopeForRamc can restore
     * them.
     */
    @Override
    public void addAdditionalScopeRoots(Collection<String> additionalScopeRootXmiids)
    {
        if(_activeScope != null)
            _activeScope.addAdditionalScopeRoots(additionalScopeRootXmiids);
        else
            _lastActiveScope.addAdditionalScopeRoots(additionalScopeRootXmiids);
    }

    /**
     * Without an active scope nothing is removed, not even from the last-active info.
     */
    @Override
    public void removeAdditionalScopeRoots(Collection<String> scopeRootsToRemove)
    {
        if(_activeScope != null)
            _activeScope.removeAdditionalScopeRoots(scopeRootsToRemove);
    }

    public boolean supportsScopeFlags()
    {
        return true;
    }

    /**
     * Walks up the containment chain and returns true when no scope root lies on or above root.
     * Each such ancestor is marked navigable and not in scope. Example: for P below Q, with Q a
     * scope root, the call on Q returns false, so P stays unmarked.
     */
    private static boolean markAsNavigable(MDFObject root, Collection<String> allRootXmiIds)
    {
        if(root == null)
        {
            return true;
        }
        if(allRootXmiIds.contains(root.getXMIID()))
        {
            return false;
        }

        if(markAsNavigable(root.refImmediateComposite(), allRootXmiIds))
        {
            ((GMDObject)root).setInScope(false);
            // Skipping already-navigable nodes avoids marking their authority-relevant children
            // again.
            if(!((GMDObject)root).isOutOfScopeNavigable()) // only go down if state is changing
            {
                ((GMDObject)root).setOutOfScopeNavigable(true);
                markAuthorityRelevantChildren(root);
            }
            return true;
        }
        return false;
    }

    /**
     * Children reported by the authority provider are marked navigable and not in scope, just as
     * their parent is.
     */
    private static void markAuthorityRelevantChildren(MDFObject root)
    {
        Collection<? extends MDFObject> authorityRelevantChildren = root.mdfGetOutermostPackage().getAuthorityProvider().getAuthorityRelevantChildren(root);
        for(MDFObject authorizationAssignment : authorityRelevantChildren)
        {
            ((GMDObject)authorizationAssignment).setOutOfScopeNavigable(true);
            ((GMDObject)authorizationAssignment).setInScope(false);
        }
    }

    /**
     * Marks the subtree in scope and not navigable, in pre-order. A child already in scope is not
     * entered, so its subtree is never revisited even if part of it is unmarked.
     */
    private static void markTreeAsInScope(MDFObject root)
    {

        ((GMDObject)root).setInScope(true);
        ((GMDObject)root).setOutOfScopeNavigable(false);
        root.children().forEach((child) -> {
            if(!((GMDObject)child).isInScope())
                markTreeAsInScope(child);
        } );
    }
}
