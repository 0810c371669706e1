package vi.mdf.nodsl.modeling.util.scope;

import aquintos.log.Log;
import aquintos.log.progress.IChildProgressMonitor;
import aquintos.log.progress.IChildProgressMonitorManager;
import aquintos.mdf.dblayer.IDynamicLoadService;
import aquintos.mdf.dblayer.IUnloadStrategy;
import aquintos.mdf.scope.IMDFScope;
import aquintos.mdf.scope.MDFScopeRoot;
import aquintos.utilities.collections.HashSet;

import com.elredor.generalStore.model.GMDObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * The ScopeUnloader is responsible to unload unscoped models
 *
 */
public class ScopeUnloader {

    /** Outermost package */
    private final IInternalMDFOutermostPackage _outermostPackage;
    /** Reference to the {@link IDynamicLoadService}. */
    private final IDynamicLoadService _dynamicLoadService;

    /**
     * Constructor
     *  @param outermostPackage
     * @param dynamicLoadService
     */
    public ScopeUnloader(IInternalMDFOutermostPackage outermostPackage, IDynamicLoadService dynamicLoadService) {
        _outermostPackage = outermostPackage;
        _dynamicLoadService = dynamicLoadService;
    }


    /**
     * Unloads the data that should not be in the scope
     *
     * @param unloadStrategy the {@link IUnloadStrategy} to be used
     * @param newScope       the new scope to unload all data not in
     * @param monitor        {@link IChildProgressMonitorManager} to use for the unload
     */
    public void unloadNonScopeRoots(IUnloadStrategy unloadStrategy, IMDFScope newScope,
                                    IChildProgressMonitorManager monitor) {

        IChildProgressMonitor remainingSubProgress = monitor
                .getNextChildProgressmonitor(
                        Messages.getString(
                                "ScopeUnloader.subtask.collectRemaining") //$NON-NLS-1$
                        , 1);
        Set<String> allScopeRoots = newScope.getAllScopeRoots().stream()
                .map(MDFScopeRoot::getXmiid)
                .collect(Collectors.toSet());

        SubMonitor remainingSubMonitor = SubMonitor.convert(remainingSubProgress, 100);
        // Flag setting takes 30 of the 100 ticks. The remaining 70 are not used in this method.
        Set<String> scopeArtifacts = setScopeFlags(newScope, allScopeRoots, remainingSubMonitor.split(30));

        // This must run before the unload so that descendants of incompletely loaded objects are
        // not in the retained set.
        filterIncompletelyLoadedArtifacts(scopeArtifacts);

        unloadStrategy.unloadObjectsFromOutermost(_outermostPackage, Collections.emptySet(),
                scopeArtifacts, false, monitor);

        remainingSubProgress.done();
    }

    private void filterIncompletelyLoadedArtifacts(Set<String> scopeArtifacts) {
        Collection<MDFObject> incompletelyLoadedArtifacts = _outermostPackage.getIncompletelyLoadedArtefactsFacade().getIncompletelyLoadedArtifacts();
        for (MDFObject mdfObject : incompletelyLoadedArtifacts) {
            // children of incompletely loaded objects are not kept as scope artifacts
            mdfObject.subtree().filter(c -> !c.equals(mdfObject)) // only use children
                    .map(RefObject::getXMIID)
                    .forEach(scopeArtifacts::remove);
        }
    }

    /**
     * Unload unscoped artifacts
     *
     * @param artifactsToUnload the scope root objects to unload
     * @param toBeIgnored
     * @param monitor        the progress monitor to use when unloading
     * @return the IStatus
     */
    public IStatus unloadScopeRoot(Set<Object> artifactsToUnload, Set<String> toBeIgnored, IProgressMonitor monitor) {
        Log.printInfoText("unloading scope roots {0}", artifactsToUnload); //$NON-NLS-1$

        return unloadObjects(artifactsToUnload, toBeIgnored, monitor);
    }

    /**
     * Unloads the given set of objects.
     *
     * @param objects the objects to unload
     * @param monitor the progress monitor to use when unloading
     *
     * @return the IStatus
     */
    private IStatus unloadObjects(Set<Object> objects, Set<String> boundaryUUIDs,
                                  IProgressMonitor monitor) {

        // A null input passes a null id set to the service. Entries that are not MDFObjects
        // contribute a null id.
        Set<String> scopeUuids = null;
        if (objects != null) {
            scopeUuids = new HashSet<>();
            for (Object object : objects) {

                String uuid = null;
                if (object instanceof MDFObject) {
                    uuid = ((MDFObject) object).getUUID();
                }
                scopeUuids.add(uuid); // also add if null
            }
        }
        return _dynamicLoadService.unloadObjects(null, _outermostPackage,
                scopeUuids, boundaryUUIDs, false, monitor);
    }

    /**
     * Set the scope flags for all objects matching the specified scope roots and their children and return a string
     * set of all xmi ids that belong to the scope chunk.
     *
     * @param scope      the specified IMDFScope
     * @param rootXmiids the root xmi ids to use
     * @param monitor    the progress monitor to use
     * @return the set of xmi ids that belong to the scope
     */
    private Set<String> setScopeFlags(IMDFScope scope, Collection<String> rootXmiids, IProgressMonitor monitor) {

        MDFObjectInScopeCollector collector =
                new MDFObjectInScopeCollector((int) _outermostPackage.getAllObjectsCount());
        // rootXmiids only sets the amount of progress work. The scope itself decides which objects
        // get flagged.
        SubMonitor subMonitor = SubMonitor.convert(monitor, rootXmiids.size());
        subMonitor.subTask(Messages.getString("ScopeUnloader.setScopeFlags")); //$NON-NLS-1$

        scope.setScopeFlags(collector);
        return collector.getAddedToScope();
    }

    /**
     * Helper class to store all objects that may need to be unloaded
     */
    private static class UnloadInformation {
        /**
         * Objects that are still needed by the scope
         */
        private final List<MDFObject> _potentialMissingInScope =
                Collections.synchronizedList(new ArrayList<>());
        private final List<MDFObject> _toUnload = Collections.synchronizedList(new ArrayList<>());
    }


    public void unloadOldScopeRoots(IUnloadStrategy unloadStrategy, Set<String> scopeRootsToUnload,
                                    Set<String> scopeRootsToRetain, IInternalMDFOutermostPackage outermost,
                                    IChildProgressMonitorManager monitor) {

        IChildProgressMonitor remainingSubProgress = monitor
                .getNextChildProgressmonitor(
                        Messages.getString(
                                "ScopeUnloader.unloadOldScopeRoots.unloadCollectProgress") //$NON-NLS-1$
                        , 1);


        UnloadInformation unloadInformation = new UnloadInformation();

        // get all artifacts to be unloaded
        for (String xmiId : scopeRootsToUnload) {

            MDFObject rootToMark = outermost.getElementByXmiId(xmiId);
            if (rootToMark != null) {
                markAsNotInScope(rootToMark, scopeRootsToRetain);
            }
        }

        AdditionalScopeRootHelper mainScope = new AdditionalScopeRootHelper(outermost);

        for (String xmiId : scopeRootsToUnload) {

            MDFObject rootToUnload = outermost.getElementByXmiId(xmiId);
            if (rootToUnload != null) {
                processSubTree(mainScope, rootToUnload, unloadInformation, 1);
            }
        }
        remainingSubProgress.done();


        // Copied into sets: each object appears once, and later steps can remove entries.
        Set<MDFObject> toUnload = new HashSet<>(unloadInformation._toUnload);
        Set<MDFObject> potentialMissingInScope =
                new HashSet<>(unloadInformation._potentialMissingInScope);

        // never remove elements that are still needed by the scope
        for (MDFObject additionalScopeRoot : potentialMissingInScope) {

            // An object still needed by the scope keeps its whole subtree, including itself, out
            // of the unload set.
            additionalScopeRoot.subtree().forEach(e -> toUnload.remove(e));
        }
        // The ancestors of these needed objects stay loaded as navigable but out of scope.
        markParentOfRootsAndAuthorityRelevantChildrenToRetainAsNavigable(
                potentialMissingInScope.stream().map(RefObject::getXMIID)
                        .collect(Collectors.toSet()), outermost, toUnload);


        // Ancestors of retained roots are removed from toUnload before parent collection. Such a
        // parent then has a child outside toUnload and is not added back.
        remainingSubProgress = monitor
                .getNextChildProgressmonitor(
                        Messages.getString(
                                "ScopeUnloader.unloadOldScopeRoots.calculateToKeep"), //$NON-NLS-1$
                        1);

        // never remove parents of scope roots that are to be kept
        markParentOfRootsAndAuthorityRelevantChildrenToRetainAsNavigable(scopeRootsToRetain, outermost, toUnload);

        // unload parents of the unloaded roots whose children are all unloaded
        addParentsOfRootsToUnload(scopeRootsToUnload, outermost, toUnload);
        remainingSubProgress.done();

        // These objects were excluded from unloading above. They become additional scope roots
        // here.
        remainingSubProgress = monitor
                .getNextChildProgressmonitor(
                        Messages.getString(
                                "ScopeUnloader.unloadOldScopeRoots.additionalScopeRoots"), //$NON-NLS-1$
                        1);

        // add artifacts that are still needed by new objects as additional scope roots
        AdditionalScopeRootHelper.addAdditionalScopeRoots(outermost, potentialMissingInScope.stream()
                .map(RefObject::getXMIID).collect(Collectors.toSet()), false);

        // unload the children of incompletely loaded objects
        addIncompletelyLoadedArtifacts(outermost, toUnload);

        remainingSubProgress.done();

        // check & sort out changed objects
        remainingSubProgress = monitor
                .getNextChildProgressmonitor(
                        Messages.getString(
                                "ScopeUnloader.unloadOldScopeRoots.executeUnload"), //$NON-NLS-1$
                        1);
        // With nothing to unload, the changed-and-locked calculation is skipped too.
        if (!toUnload.isEmpty()) {

            // These ids are captured before unloading. Afterwards the path from each of them to
            // the root is marked navigable.
            Set<String> calculateChangedAndLockedXMIIDs =
                    getChangedAndLockedXmiIdsToKeep(unloadStrategy, outermost, toUnload);

            // unload
            unloadStrategy.unload(outermost, toUnload);

            markParentsOfChangedArtifactsAsNavigable(outermost, calculateChangedAndLockedXMIIDs);
        }
        remainingSubProgress.done();
    }

    private static void markParentsOfChangedArtifactsAsNavigable(IInternalMDFOutermostPackage outermost,
            Set<String> calculateChangedAndLockedXMIIDs) {
        for (String xmiId : calculateChangedAndLockedXMIIDs) {
            MDFObject lockedElement = outermost.getElementByXmiId(xmiId);
            // The whole path is flagged, including the element itself.
            lockedElement.pathToRoot().forEach(e -> ((GMDObject) e).setOutOfScopeNavigable(true));
        }
    }

    /**
     * Get the xmi ids of the changed and locked objects that are to be unloaded.
     *
     * @param unloadStrategy The strategy to get the changed elements.
     */
    private static Set<String> getChangedAndLockedXmiIdsToKeep(IUnloadStrategy unloadStrategy,
            IInternalMDFOutermostPackage outermost, Set<MDFObject> toUnload) {
        Set<String> calculateChangedAndLockedXMIIDs =
                unloadStrategy.calculateChangedAndLockedXMIIDs(outermost, null);
        // only keep changed objects that are to be unloaded
        Set<String> unloadXmiIds =
                toUnload.stream().map(artifact -> artifact.getXMIID()).collect(Collectors.toSet());
        // Only the intersection with the unload set remains. Example: changed/locked {a, b} and
        // toUnload {b, c} give {b}.
        calculateChangedAndLockedXMIIDs.removeIf(xmiid -> !unloadXmiIds.contains(xmiid));
        return calculateChangedAndLockedXMIIDs;
    }

    /**
     * Unload the children of incompletely loaded artifacts.
     * @param outermost The root to get the {@linkplain MDFObject}s
     * @param toUnload Add the children of incompletely loaded objects.
     */
    private static void addIncompletelyLoadedArtifacts(IInternalMDFOutermostPackage outermost,
            Set<MDFObject> toUnload) {
        Collection<MDFObject> incompletelyLoadedArtifacts =
                outermost.getIncompletelyLoadedArtefactsFacade().getIncompletelyLoadedArtifacts();
        // subtree() includes each artifact, so removing the artifacts themselves leaves only their
        // descendants to add.
        Set<MDFObject> withChildren =
                incompletelyLoadedArtifacts.stream().flatMap(artifact -> artifact.subtree())
                        .collect(Collectors.toSet());
        withChildren.removeAll(incompletelyLoadedArtifacts);
        toUnload.addAll(withChildren);
    }

    private static void addParentsOfRootsToUnload(Set<String> scopeRootsToUnload,
                                                  IInternalMDFOutermostPackage outermost,
                                                  Set<MDFObject> toUnload) {
        for (String xmiId : scopeRootsToUnload) {
            MDFObject rootToUnload = outermost.getElementByXmiId(xmiId);
            if (rootToUnload != null) {
                addParentsOfRootToUnload(rootToUnload, toUnload);
            }
        }
    }

    /**
     * Traverses the model up to the root and add every needed element to
     * {@code toUnload}. If an element can be removed, its children can be ignored for
     * the following checks.
     *
     * @param rootToUnload The value to get the parent from.
     * @param toUnload Contains the children to be unloaded and the parents that can be
     *                 unloaded otherwise.
     */
    public static void addParentsOfRootToUnload(MDFObject rootToUnload,
            Set<MDFObject> toUnload) {
        // Ancestors are considered only when the root itself is going to be unloaded.
        if (!toUnload.contains(rootToUnload)) {
            return;
        }

        // Ancestors already in toUnload are skipped. Each remaining one is checked against
        // toUnload as it stands at that point of the walk.
        rootToUnload.pathToRoot().filter(r -> !toUnload.contains(r))
                .forEach(r -> addParentToUnload(r, toUnload));
    }


    private static void markParentOfRootsAndAuthorityRelevantChildrenToRetainAsNavigable(
            Set<String> scopeRootsToRetain, IInternalMDFOutermostPackage outermost,
            Set<MDFObject> toUnload) {
        for (String xmiId : scopeRootsToRetain) {
            MDFObject rootToRetain = outermost.getElementByXmiId(xmiId);
            // Roots without a parent are skipped. So are roots nested below another retained root,
            // whose path is covered when that outer root is processed.
            if (rootToRetain != null && rootToRetain.refImmediateComposite() != null &&
                !parentIsRootToRetain(scopeRootsToRetain, rootToRetain.refImmediateComposite())) {

                // The walk starts at the direct parent and covers every ancestor up to the model
                // root.
                rootToRetain.refImmediateComposite().pathToRoot().forEach(r -> {

                    // add the authority relevant children to retain
                    for (MDFObject authorityRelevantChild : r.mdfGetOutermostPackage()
                            .getAuthorityProvider().getAuthorityRelevantChildren(r)) {
                        markToRemainAsNavigable(toUnload, authorityRelevantChild);
                    }
                    // add the element that can be navigated
                    markToRemainAsNavigable(toUnload, r);
                });
            }
        }
    }

    /**
     * The object stays loaded and navigable but is flagged as out of scope.
     */
    private static void markToRemainAsNavigable(Set<MDFObject> toUnload, MDFObject objectToRemain) {
        toUnload.remove(objectToRemain);
        ((GMDObject) objectToRemain).setOutOfScopeNavigable(true);
        ((GMDObject) objectToRemain).setInScope(false);

    }

    /**
     * Test recursively whether a root to retain is a parent.
     *
     * @param scopeRootsToRetain The xmi ids of the scope roots to retain.
     * @param parent The value to be recursively checked.
     * @return Whether {@code parent} is one of {@code scopeRootsToRetain} or if recursively a
     * parent is in that list.
     */
    private static boolean parentIsRootToRetain(Set<String> scopeRootsToRetain,
            MDFObject parent) {
        // Recursion depth equals the containment depth of parent.
        if (scopeRootsToRetain.contains(parent.getXMIID())) {
            return true;
        }
        MDFObject refImmediateComposite = parent.refImmediateComposite();
        if (refImmediateComposite == null) {
            return false;
        }
        return parentIsRootToRetain(scopeRootsToRetain, refImmediateComposite);
    }

    /**
     * Add a parent element if all its children can be unloaded.
     *
     * @param root       The parent element that could optionally unloaded.
     * @param toUnload The value to add the root value to if it can be unloaded.
     */
    private static void addParentToUnload(MDFObject root, Set<MDFObject> toUnload) {
        Set<MDFObject> children = root.mdfGetElementContents();
        // An object without children always passes, because containsAll on an empty set is true.
        if (toUnload.containsAll(children)) {
            toUnload.add(root);
            return;
        }

        // Authority-relevant children do not block unloading their parent. If the other children
        // all go, they are unloaded together with it.
        Collection<? extends MDFObject> authRelevantChildren =
                root.mdfGetOutermostPackage().getAuthorityProvider().getAuthorityRelevantChildren(root);
        children.removeAll(authRelevantChildren);
        if (toUnload.containsAll(children)) {
            toUnload.add(root);
            toUnload.addAll(authRelevantChildren);
        }
    }

    private static void markAsNotInScope(MDFObject rootToUnload, Set<String> scopeRootsToRetain) {
        // A retained root stops the recursion, so its subtree keeps its in-scope flag.
        if (scopeRootsToRetain.contains(rootToUnload.getXMIID())) {
            return;
        }

        rootToUnload.setInScope(false);

        // Only composite children are followed. Plain references to other objects are not marked.
        for (MDFReference mdfReference : rootToUnload
                .mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN, false)) {
            for (MDFObject child : mdfReference) {
                markAsNotInScope(child, scopeRootsToRetain);
            }
        }
    }



    @SuppressWarnings("unused")
    private static void processSubTree(AdditionalScopeRootHelper mainScope, MDFObject root,
            UnloadInformation unloadInfo, int parentReuseAmount) {
        // Objects still in scope end the descent, so subtrees of retained roots are never
        // collected.
        if (((GMDObject) root).isInScope()) {
            return;
        }
        unloadInfo._toUnload.add(root);

        int reuseAmount = parentReuseAmount;

        // A needed object is still added to _toUnload. unloadOldScopeRoots removes it and its
        // subtree again later.
        if (mainScope.isNeededByScope(root)) {
            unloadInfo._potentialMissingInScope.add(root);
        }

        for (MDFReference mdfReference : root
                .mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN, false)) {

            for (MDFObject child : mdfReference) {
                processSubTree(mainScope, child, unloadInfo, reuseAmount);
            }
        }
    }
}
