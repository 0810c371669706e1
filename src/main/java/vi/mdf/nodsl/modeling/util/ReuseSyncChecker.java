package vi.mdf.nodsl.modeling.util;

import aquintos.core.mm.container.MContainerType;
import aquintos.log.Log;
import aquintos.utilities.Pair;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;

import vi.mdf.nodsl.modeling.IStructuredTypeOfCheckerFacade;
import vi.mdf.nodsl.modeling.util.uuid.ComposedUUIDParserMDF;

/**
 * Checks whether all corresponding reuses are equal.
 * <br>
 * Whether reuses correspond to each other isn't always straight forward. For example, otherwise the same corresponding reuse may reside in different locations.
 * See {@link #findRootsOfReusedTree} for details.
 */
public class ReuseSyncChecker {

  private Set<MDFObject> _handled = new HashSet<>();
  private Set<MDFObject> _handledChanged = new HashSet<>();

  /**
   * Attributes are compared unless disabled.
   */
  private boolean _compareAttributes = true;
  /**
   * Caching of synced artifacts is off by default.
   */
  private boolean _cacheSyncedCorrespondingArtifacts;

  private IReuseSyncCheckerAdditionalLogic _additionalLogic;
  private List<IAdditionalReuseComparator> _additionalComparators = new ArrayList<>();

  private ServiceTracker<IStructuredTypeOfCheckerFacade, IStructuredTypeOfCheckerFacade> _structuredTypeFacadeTracker;

  /**
   * Caches, for pairs of corresponding artifacts found in sync, the UUIDs of the roots they were compared under.
   */
  private Map<CorrespondingUUIDs, CorrespondingUUIDs> _correspondingUUIDsToRoots = new HashMap<>();

  public ReuseSyncChecker() {
    // The activator must be started, because its bundle context is used to track the facade
    // service.
    final BundleContext bundleContext = MDFLegacyUtilActivator.getDefault().getBundle().getBundleContext();
    _structuredTypeFacadeTracker = new ServiceTracker<>(bundleContext, IStructuredTypeOfCheckerFacade.class, null);
    _structuredTypeFacadeTracker.open();
  }

  /**
   * Sets an optional class to enable additional logic.
   */
  public void setAdditionalLogic(IReuseSyncCheckerAdditionalLogic additionalLogic) {
    _additionalLogic = additionalLogic;
  }

  public void addAdditionalComparators(IAdditionalReuseComparator additionalComparators) {
    _additionalComparators.add(additionalComparators);
  }

  /**
   * Specifies whether corresponding artifacts that are determined to be synced should be cached.
   * Deactivating the cache clears it.
   */
  public void setCacheSyncedArtifacts(boolean cacheActive) {
    // The cache is only cleared when switching from active to inactive.
    if (!cacheActive && _cacheSyncedCorrespondingArtifacts) {
      _correspondingUUIDsToRoots.clear();
    }

    _cacheSyncedCorrespondingArtifacts = cacheActive;
  }

  /**
   * Check every reuse in the entire outermost package
   */
  public void checkFullModel(MDFOutermostPackage outermost, ReuseInconsistentInformation info, IProgressMonitor monitor) {
    // Every child is visited; checkExistingReuse filters out the ones that aren't reused or are
    // already handled.
    MDFObjectUtil.executeForEachChild(outermost.getRoot(), (Consumer<MDFObject>) child -> checkExistingReuse(child, info, monitor));
  }

  /**
   * Note that this method only works if all given reuses correspond to each other.
   *
   * @param setOfReuses All reuses that originate from the same decomposition child
   */
  public void checkReuses(Set<MDFObject> setOfReuses, ReuseInconsistentInformation info, IProgressMonitor monitor) {
    Iterator<MDFObject> iterator = setOfReuses.iterator();
    // An empty set does nothing, and a single reuse has nothing to compare against.
    if (!iterator.hasNext()) {
      return;
    }

    MDFObject reuse1 = iterator.next();

    while (iterator.hasNext()) {
      MDFObject compareToReuse1 = iterator.next();
      // Every reuse is compared against the first one in the set's iteration order.
      compareReusedSubTree(reuse1, compareToReuse1, reuse1, compareToReuse1, true, info, monitor);
    }
  }

  private void checkExistingReuse(MDFObject existingReuse, ReuseInconsistentInformation info, IProgressMonitor monitor) {
    if (_handled.contains(existingReuse)) {
      return;
    }

    if (!MDFObjectUtil.isReUsed(existingReuse)) {
      return;
    }

    MDFObject rootOfReusedTree = findRootOfReusedTree(existingReuse);
    // Each reused tree is compared at most once per checker. Entries in _handled accumulate across
    // calls on the same instance.
    if (!_handled.add(rootOfReusedTree)) {
      return;
    }

    MDFObject correspondingRootOfReusedTree = selectReuseToCompare(rootOfReusedTree, info);
    if (correspondingRootOfReusedTree == null) {
      return;
    }

    compareReusedSubTree(rootOfReusedTree, correspondingRootOfReusedTree, rootOfReusedTree, correspondingRootOfReusedTree, true, info, monitor);
    // Marks the partner so it isn't compared again when the traversal reaches it.
    _handled.add(correspondingRootOfReusedTree);
  }

  /**
   * Reuse selection doesn't matter that much when checking all reuses.
   * <br>
   * Simply select the reuse with the smallest xmiid.
   */
  private static MDFObject selectReuseToCompare(MDFObject artifact, ReuseInconsistentInformation info) {
    try {
      // String comparison is lexicographic, so "10" sorts before "9". The result is null when the
      // artifact has no other reuses.
      return MDFObjectUtil.getReUsesOfObject(artifact, false).stream()
        .sorted((o1, o2) -> o1.getXMIID().compareTo(o2.getXMIID()))
        .findFirst().orElse(null);
    } catch (ClassCastException e) {
      // type inconsistency
      Set<MDFObject> reuses = MDFObjectUtil.getReUsesOfObject(artifact, false, false, false, MDFObject.class);
      Optional<MDFObject> wrongTypeArtifact = reuses.stream().filter(o1 -> !o1.mdfGetInterfaceClass().equals(artifact.mdfGetInterfaceClass())).findFirst();
      // null is recorded when no reuse with a different interface class is found.
      info.addInconsistentTypeInformation(artifact, wrongTypeArtifact.isPresent() ? wrongTypeArtifact.get() : null, null);
      return null;
    }
  }

  /**
   * Assumes that newReuse was added to the artifact tree.
   *
   * @param allReuses       A cached list of reuses. Only used to increase performance.
   * @param oldReuseExisting States whether the reuse structure existed before; then newReuse is compared to a reuse that isn't new.
   */
  public void checkNewReuse(MDFObject newReuse, ReuseInconsistentInformation info, Collection<MDFObject> allReuses, boolean oldReuseExisting,
                            IProgressMonitor monitor) {
    if (_handled.contains(newReuse)) {
      return;
    }

    MDFObject rootOfReusedTree = findRootOfReusedTree(newReuse);
    MDFObject rootOfAddedSubTree = findRootOfAddedSubTree(newReuse);

    // If the added subtree starts above the reused tree, start at the reused tree root instead,
    // because nothing above it is a reuse.
    if (MDFObjectUtil.isParent(rootOfAddedSubTree, rootOfReusedTree)) {
      rootOfAddedSubTree = rootOfReusedTree;
    }

    // don't handle reuses that aren't responsible for the start of the newly added subtree
    if (rootOfAddedSubTree != newReuse) {
      return;
    }

    if (!_handled.add(newReuse)) {
      return;
    }

    MDFObject correspondingReuse = selectReuseToCompare(newReuse, allReuses, rootOfReusedTree, oldReuseExisting);
    if (correspondingReuse == null) {
      return;
    }

    Collection<MDFObject> reusesOfRoot = allReuses;
    // allReuses only holds the reuses of the root when newReuse is itself the root. Otherwise they
    // are fetched.
    if (rootOfReusedTree != newReuse) {
      reusesOfRoot = MDFObjectUtil.getReUsesOfObject(rootOfReusedTree, false);
    }

    // use the nearest ancestor of the corresponding reuse that is a reuse of the root as correspondingRoot
    MDFObject correspondingRoot;
    // This ends with null when no ancestor of correspondingReuse is a reuse of the root. The null
    // is passed on as correspondingRoot.
    for (correspondingRoot = correspondingReuse; correspondingRoot != null; correspondingRoot = correspondingRoot.refImmediateComposite()) {
      if (reusesOfRoot.contains(correspondingRoot)) {
        break;
      }
    }

    compareReusedSubTree(newReuse, correspondingReuse, rootOfReusedTree, correspondingRoot, false, info, monitor);
    _handled.add(correspondingReuse);
  }

  /**
   * @param artifactToCheck Explanations are given as if this is some kind of reuse, but can be any artifact.
   * @param monitor         Used to report progress and to check for cancellation.
   */
  public void checkChangedReuses(ReuseInconsistentInformation info, MDFObject artifactToCheck, IProgressMonitor monitor) {
    // Cancellation is checked before any work and surfaces as OperationCanceledException.
    if (monitor.isCanceled()) {
      throw new OperationCanceledException();
    }

    // check each artifact only once
    if (!_handledChanged.add(artifactToCheck)) {
      return;
    }

    try {
      Set<MDFObject> reUsesOfObject = MDFObjectUtil.getReUsesOfObject(artifactToCheck, false);

      if (reUsesOfObject.isEmpty()) {
        return;
      }

      // One unit of work per reuse, including skipped ones.
      SubMonitor subMonitor = SubMonitor.convert(monitor, reUsesOfObject.size());
      Set<MContainerType<?>> checkedRoots = new HashSet<>();

      // compare the reuses in a deterministic order
      List<MDFObject> reUsesOfObjectOrdered = orderReuses(reUsesOfObject);

      for (MDFObject reuse : reUsesOfObjectOrdered) {
        subMonitor.split(1);

        // Removed reuses are skipped.
        if (reuse.mdfIsRemoved()) {
          continue;
        }

        Pair<MDFObject, MDFObject> rootsOfReusedTree = findRootsOfReusedTree(artifactToCheck, reuse);

        // Only one reuse per container type of the corresponding root is compared. Because
        // orderReuses puts reuses that aren't new first and then sorts by descending xmiid, the
        // reuse that represents a container type is always the same one.
        if (!checkedRoots.add(rootsOfReusedTree.getValue2().mdfGetMDFContainer().mdfGetContainerType())) {
          continue;
        }

        compareReuses(artifactToCheck, reuse, rootsOfReusedTree.getValue1(), rootsOfReusedTree.getValue2(), info);
      }
    } catch (ClassCastException e) {
      // The catch covers the whole loop, so comparisons made before the exception stay in info.
      Log.logException("Reuses had different metaclass", e);
      logTypeInconsistencyToInfo(info, artifactToCheck);
    }
  }

  /**
   * Orders reuses deterministically: reuses that aren't new come first, then by descending xmiid.
   */
  protected List<MDFObject> orderReuses(Collection<MDFObject> reUsesOfObject) {
    List<MDFObject> result = new ArrayList<>(reUsesOfObject);
    result.sort((o1, o2) -> {
        String xmiid1 = o1.getXMIID();
        String xmiid2 = o2.getXMIID();

        boolean o1IsNew = MDFObjectUtil.isNewObject(xmiid1);
        boolean o2IsNew = MDFObjectUtil.isNewObject(xmiid2);

        // Boolean.compare(false, true) is negative, so reuses that aren't new come first. Within a
        // group the order is by descending xmiid, e.g. "b" before "a".
        return (o1IsNew == o2IsNew) ? xmiid2.compareTo(xmiid1) : Boolean.compare(o1IsNew, o2IsNew);
      }
    );
    return result;
  }

  protected void logTypeInconsistencyToInfo(ReuseInconsistentInformation info, MDFObject reuse) {
    Set<MDFObject> reuses = MDFObjectUtil.getReUsesOfObject(reuse, false, false, false, MDFObject.class);
    Optional<MDFObject> wrongTypeArtifact = reuses.stream().filter(o1 -> !o1.mdfGetInterfaceClass().equals(reuse.mdfGetInterfaceClass())).findFirst();
    info.addInconsistentTypeInformation(reuse, wrongTypeArtifact.isPresent() ? wrongTypeArtifact.get() : null, null);
  }

  /**
   * Find the root of artifact, but stop at MDFContainer boundaries. When artifact is a child of another MContainerType,
   * then the object inside the other container is returned.
   * <br>
   * Example: The given artifact is in Container1, which is a child of Container2
   * Then Container2's root is returned.
   */
  static private MDFObject findRootOfAddedSubTree(MDFObject artifact) {
    return findLastMatchingParent(artifact, MDFObject::refIsNewObject);
  }

  /**
   * @return the root of a reused subtree; root must be composite ancestor of artifact, any object in between must be reused itself and must also have a composite relation
   */
  static private MDFObject findRootOfReusedTree(MDFObject artifact) {
    return findLastMatchingParent(artifact, MDFObjectUtil::isReUsed);
  }

  /**
   * @return the MDFContainer root of the last ancestor reached while all parents fulfill the filter
   */
  static protected MDFObject findLastMatchingParent(MDFObject artifact, Predicate<MDFObject> filter) {
    Predicate<MDFObject> negatedFilter = filter.negate();
    MDFObject root;
    for (root = artifact; root != null; root = root.refImmediateComposite()) {
      MDFObject parent = root.refImmediateComposite();

      // The artifact itself isn't tested. The walk stops at the first parent that is missing or
      // fails the filter. Example: A has reused parent B, and B's parent C isn't reused; the walk
      // stops at B.
      if (parent == null || negatedFilter.test(parent)) {
        break;
      }
    }

    // Any non-null result is lifted to its MDFContainer root.
    if (root != null && !root.mdfIsMDFContainerRoot()) {
      root = root.mdfGetMDFContainer().mdfGetRoot();
    }

    return root;
  }

  /**
   * Walks up from artifact and reuse in parallel while the parents have the same object UUID, revision and branch,
   * are both reused and, at container roots, both containers have the same local reuse sequence.
   *
   * @return the last corresponding pair of roots reached
   */
  public static Pair<MDFObject, MDFObject> findRootsOfReusedTree(MDFObject artifact, MDFObject reuse) {
    MDFObject root1 = artifact;
    MDFObject root2 = reuse;

    // Both sides walk up in lockstep, so the returned roots sit the same number of levels above
    // artifact and reuse. The loop stops at the first parent pair that differs.
    while (root1 != null && root2 != null) {
      MDFObject parentOfRoot1 = root1.refImmediateComposite();
      MDFObject parentOfRoot2 = root2.refImmediateComposite();
      if (parentOfRoot1 == null || parentOfRoot2 == null) {
        break;
      }

      ComposedUUID parent1uuid = ComposedUUIDParser.parseComposedUUID(parentOfRoot1.getUUID());
      ComposedUUID parent2uuid = ComposedUUIDParser.parseComposedUUID(parentOfRoot2.getUUID());

      if (!Objects.equals(parent1uuid.getObjectUUID(), parent2uuid.getObjectUUID()) ||
        !Objects.equals(parent1uuid.getRevision(), parent2uuid.getRevision()) ||
        !Objects.equals(parent1uuid.getBranchUUID(), parent2uuid.getBranchUUID()) ||
        !MDFObjectUtil.isReUsed(parentOfRoot1) ||
        !MDFObjectUtil.isReUsed(parentOfRoot2) ||
        // both containers must come from the same local reuse sequence
        (root1.mdfIsMDFContainerRoot() && root1.mdfGetMDFContainer().mdfGetLocalReuseSequence() != root2.mdfGetMDFContainer().mdfGetLocalReuseSequence())
      ) {
        break;
      }

      root1 = parentOfRoot1;
      root2 = parentOfRoot2;
    }

    return new Pair<>(root1, root2);
  }

  /**
   * Compares current and corresponding without a model sequence number. For more details, see the non-overloaded method.
   */
  protected void compareReusedSubTree(MDFObject current, MDFObject corresponding, MDFObject rootOfReusedTree, MDFObject correspondingRoot, boolean forceCompare,
                                      ReuseInconsistentInformation info) {
    // No monitor is available here, so a NullProgressMonitor keeps cancellation checks working.
    compareReusedSubTree(current, corresponding, rootOfReusedTree, correspondingRoot, forceCompare, info, null, new NullProgressMonitor());
  }

  /**
   * @param monitor Used to report progress and to check for cancellation.
   */
  protected void compareReusedSubTree(MDFObject current, MDFObject corresponding, MDFObject rootOfReusedTree, MDFObject correspondingRoot, boolean forceCompare,
                                      ReuseInconsistentInformation info, IProgressMonitor monitor) {
    compareReusedSubTree(current, corresponding, rootOfReusedTree, correspondingRoot, forceCompare, info, null, monitor);
  }

  /**
   * @param current                The reuse (maybe copy or sub) that's being compared
   * @param corresponding          The reuse that current is compared against
   * @param rootOfReusedTree       The root of the reused tree that current belongs to
   * @param correspondingRoot      The root of the tree that corresponding belongs to
   * @param forceCompare           If true, compare the artifacts even if current isn't new; missing children aren't reported then.
   * @param modelSequenceNumberOfCorresponding The sequence number of the model that the corresponding sub tree originates from (if applicable)
   * @param monitor                Used to report progress and to check for cancellation.
   */
  protected void compareReusedSubTree(MDFObject current, MDFObject corresponding, MDFObject rootOfReusedTree, MDFObject correspondingRoot, boolean forceCompare,
                                      ReuseInconsistentInformation info, Long modelSequenceNumberOfCorresponding, IProgressMonitor monitor) {
    // Cancellation is checked at every level of the descent.
    SubMonitor subMonitor = SubMonitor.convert(monitor, 1);

    if (subMonitor.isCanceled()) {
      throw new OperationCanceledException();
    }

    // In non-forced mode, artifacts that aren't new aren't compared themselves, but the descent
    // continues because their children may be new.
    if (forceCompare || current.refIsNewObject()) {
      compareReuses(current, corresponding, rootOfReusedTree, correspondingRoot, info, modelSequenceNumberOfCorresponding);
    }

    // Children are keyed by their contextless ID, so children whose UUIDs differ only in context
    // still match. Collectors.toMap throws IllegalStateException if two children of corresponding
    // share a contextless ID. The key built here from the object must match the key extracted from
    // child.getUUID() below, or no child is ever found.
    Map<String, MDFObject> correspondingReuseMap = corresponding.children().collect(Collectors.toMap(ComposedUUIDParserMDF::extractContextlessID, Function.identity()));

    // descend into the composite children
    for (MDFReference reference : current.mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN_ENUM_SET, false)) {
      for (MDFObject child : reference) {
        // A child is marked handled even when it has no counterpart, so later checks skip it.
        _handled.add(child);

        String contextlessID = ComposedUUIDParser.extractContextlessID(child.getUUID());
        MDFObject correspondingChild = correspondingReuseMap.get(contextlessID);

        if (correspondingChild == null) {
          handleMissingSibling(current, corresponding, forceCompare, info, modelSequenceNumberOfCorresponding, child);

          continue;
        }

        handleSibling(rootOfReusedTree, correspondingRoot, forceCompare, info, modelSequenceNumberOfCorresponding, child, correspondingChild, subMonitor.split(1));
      }
    }
  }

  /**
   * Handles a child of a reuse that has a corresponding child
   *
   * @param child                  The reuse (maybe copy or sub) that's being compared
   * @param correspondingChild     The corresponding reuse to child
   * @param forceCompare           If true, compare the artifacts even if child isn't new.
   * @param modelSequenceNumberOfCorresponding Passed on to the comparison if caching is off
   */
  private void handleSibling(MDFObject rootOfReusedTree, MDFObject correspondingRoot, boolean forceCompare, ReuseInconsistentInformation info,
                             Long modelSequenceNumberOfCorresponding, MDFObject child, MDFObject correspondingChild, IProgressMonitor monitor) {
    // Marking the counterpart keeps it from starting a comparison of its own later.
    _handled.add(correspondingChild);

    if (_cacheSyncedCorrespondingArtifacts) {
      compareReusedSubtreeWithCaching(child, correspondingChild, rootOfReusedTree, correspondingRoot, forceCompare, info, monitor);
    } else {
      compareReusedSubTree(child, correspondingChild, rootOfReusedTree, correspondingRoot, forceCompare, info, modelSequenceNumberOfCorresponding, monitor);
    }

  }

  private void handleMissingSibling(MDFObject current, MDFObject corresponding, boolean forceCompare, ReuseInconsistentInformation info,
                                    Long modelSequenceNumberOfCorresponding, MDFObject child) {
    // Forced comparisons tolerate children that are missing on the corresponding side.
    if (forceCompare) {
      return;
    }

    boolean relationToParentContextSensitive = isRelationToParentContextSensitive(child);
    // Children under context-sensitive relations may legitimately differ between contexts and
    // aren't reported.
    if (!relationToParentContextSensitive) {
      info.addInconsistentRelationInformation(ReuseInconsistentInformation.InconsistencyType.COMPOSITE,
        current, corresponding, "child", child,
        null, modelSequenceNumberOfCorresponding);
    }
  }

  private void compareReusedSubtreeWithCaching(MDFObject child, MDFObject correspondingChild, MDFObject rootOfReusedTree, MDFObject correspondingRoot, boolean forceCompare, ReuseInconsistentInformation info, IProgressMonitor monitor) {
    if (!isSubtreeCachedAndInSync(child, correspondingChild, rootOfReusedTree, correspondingRoot)) {
      // The inconsistency count is used to detect new findings in this subtree. This relies on
      // info only ever growing the count while comparing.
      int currentErrorCount = info.getInconsistencyCount();
      compareReusedSubTree(child, correspondingChild, rootOfReusedTree, correspondingRoot, forceCompare, info, monitor);
      if (info.getInconsistencyCount() == currentErrorCount) {
        // only cache if current subtree is in sync
        addOrReplaceCacheEntry(child, correspondingChild, rootOfReusedTree, correspondingRoot);
      }
    }
  }

  /**
   * Checks whether the pair of children was cached as in sync under roots that lie on the paths to the current roots.
   */
  private boolean isSubtreeCachedAndInSync(MDFObject child, MDFObject correspondingChild, MDFObject rootOfReusedTree, MDFObject correspondingRoot) {
    CorrespondingUUIDs key = CorrespondingUUIDs.create(child.getUUID(), correspondingChild.getUUID());
    CorrespondingUUIDs rootsForKey = _correspondingUUIDsToRoots.get(key);

    if (rootsForKey == null) {
      return false;
    }

    // The key's first slot may hold either child's UUID. The stored roots follow the key's
    // orientation, so a lookup works no matter which side is passed as child.
    boolean reverseOrdered = key.getUuid1().equals(correspondingChild.getUUID());

    // ensure that UUID ordering has no effect
    if (!reverseOrdered) {
      // This is a hit when each stored root is the current root or one of its composite ancestors.
      // An entry recorded under the same or a higher pair of roots therefore counts as in sync.
      if (isOnPathToRoot(rootOfReusedTree, rootsForKey.getUuid1()) && isOnPathToRoot(correspondingRoot, rootsForKey.getUuid2())) {
        return true;
      }
    } else {
      if (isOnPathToRoot(rootOfReusedTree, rootsForKey.getUuid2()) && isOnPathToRoot(correspondingRoot, rootsForKey.getUuid1())) {
        return true;
      }
    }

    return false;
  }

  private void addOrReplaceCacheEntry(MDFObject child, MDFObject correspondingChild, MDFObject rootOfReusedTree, MDFObject correspondingRoot) {
    CorrespondingUUIDs key = CorrespondingUUIDs.create(child.getUUID(), correspondingChild.getUUID());
    boolean reverseOrdered = key.getUuid1().equals(correspondingChild.getUUID());

    if (!reverseOrdered) {
      // put replaces the roots previously stored for this pair.
      _correspondingUUIDsToRoots.put(key, new CorrespondingUUIDs(rootOfReusedTree.getUUID(), correspondingRoot.getUUID()));
    } else {
      _correspondingUUIDsToRoots.put(key, new CorrespondingUUIDs(correspondingRoot.getUUID(), rootOfReusedTree.getUUID()));
    }
  }

  private static boolean isOnPathToRoot(MDFObject objectToCheck, String uuidToSearchFor) {
    MDFObject currentObject = objectToCheck;
    while (currentObject != null) {
      final String currentUUID = currentObject.getUUID();

      // Matches objectToCheck itself or any of its composite ancestors.
      if (uuidToSearchFor.equals(currentUUID)) {
        return true;
      }

      currentObject = currentObject.refImmediateComposite();
    }
    return false;
  }

  /**
   * Select a reuse that is also supposed to have a corresponding reused tree.
   * <br>
   * If artifact is the root of the reused tree, another reuse of it is selected; otherwise a reuse in the same context
   * is selected that lies below a reuse of the root on the same path as artifact.
   */
  private static MDFObject selectReuseToCompare(MDFObject artifact, Collection<MDFObject> allReuses, MDFObject rootOfReusedTree, boolean oldReuseExisting) {
    // Identity comparison: the tree root selects a whole other reuse, while a child selects a
    // counterpart below a reuse of the root.
    if (artifact == rootOfReusedTree) {
      return selectReuseToCompareForTreeRoot(artifact, allReuses, oldReuseExisting);
    }

    return selectReuseToCompareForChildOfTree(artifact, allReuses, rootOfReusedTree);
  }

  private static MDFObject selectReuseToCompareForChildOfTree(MDFObject artifact, Collection<MDFObject> allReuses, MDFObject rootOfReusedTree) {
    Set<MDFObject> parentReuses = MDFObjectUtil.getReUsesOfObject(rootOfReusedTree, false);

    for (MDFObject otherReuse : allReuses) {
      if (otherReuse == artifact) {
        continue;
      }

      // Only reuses in the same context as artifact are candidates.
      if (!MDFObjectUtil.isReusedInSameContext(artifact, otherReuse)) {
        continue;
      }

      for (MDFObject parentReuse : parentReuses) {
        // The candidate must lie below some reuse of the reused root.
        if (!MDFObjectUtil.isParent(parentReuse, otherReuse)) {
          continue;
        }

        // same path below the reused root
        if (MDFObjectUtil.hasSamePathToParent(artifact, rootOfReusedTree, otherReuse, parentReuse, false)) {
          return otherReuse;
        }
      }
    }

    return null;
  }

  private static MDFObject selectReuseToCompareForTreeRoot(MDFObject artifact, Collection<MDFObject> allReuses, boolean oldReuseExisting) {
    // if the reuse structure existed before, compare against a reuse that isn't new
    for (Iterator<MDFObject> iterator = allReuses.iterator(); iterator.hasNext(); ) {
      MDFObject next = iterator.next();

      // The result depends on the iteration order of allReuses. With an existing reuse structure,
      // the first reuse that isn't new is taken; otherwise the first one other than artifact.
      if (oldReuseExisting) {
        if (!next.refIsNewObject()) {
          return next;
        }
      } else {
        if (next != artifact) {
          return next;
        }
      }
    }

    return null;
  }

  protected void compareReuses(MDFObject newReuse, MDFObject oldReuse, MDFObject rootOfReusedTree, MDFObject correspondingRoot, ReuseInconsistentInformation info) {
    compareReuses(newReuse, oldReuse, rootOfReusedTree, correspondingRoot, info, null);
  }

  /**
   * Compare two reuses
   *
   * @param oldReuse                The reuse to which newReuse is compared.
   * @param rootOfReusedTree        The root of the reused tree of newReuse
   * @param correspondingRoot       The root of the reused tree of oldReuse
   * @param modelSequenceNumberOfOldReuse The sequence number of model from which the oldReuse artifact is fetched; if set, non-finalizable version attributes are ignored.
   */
  protected void compareReuses(MDFObject newReuse, MDFObject oldReuse, MDFObject rootOfReusedTree, MDFObject correspondingRoot, ReuseInconsistentInformation info, Long modelSequenceNumberOfOldReuse) {
    // ServiceTracker.getService returns null while no facade service is tracked.
    TwoReusesComparer checker = new TwoReusesComparer(newReuse, oldReuse, rootOfReusedTree, correspondingRoot,
      _structuredTypeFacadeTracker.getService(), modelSequenceNumberOfOldReuse);
    checker.setCompareAttributes(_compareAttributes);
    // With a model sequence number, non-finalizable version attributes are ignored.
    if (modelSequenceNumberOfOldReuse != null) {
      checker.setCompareAttributesKind(TwoReusesComparer.CompareAttributeKind.IGNORE_NON_FINALIZABLE_VERSION_ATTRIBUTES);
    }
    checker.compareReuses(info, _additionalLogic);

    // Registered comparators run after the built-in comparison regardless of its outcome, and only
    // if they report themselves relevant for newReuse.
    executeAdditionalComparators(newReuse, oldReuse, rootOfReusedTree, correspondingRoot, info);
  }

  /**
   * Execute additional comparators that can be registered
   */
  private void executeAdditionalComparators(MDFObject newReuse, MDFObject oldReuse, MDFObject rootOfReusedTree, MDFObject correspondingRoot,
                                            ReuseInconsistentInformation info) {
    for (IAdditionalReuseComparator additionalReuseComparator : _additionalComparators) {
      if (additionalReuseComparator.isRelevant(newReuse)) {
        additionalReuseComparator.compare(newReuse, oldReuse, rootOfReusedTree, correspondingRoot, info);
      }
    }
  }

  /**
   * @return whether relationName is one of the context-sensitive relation names of sourceArtifact
   */
  public static boolean isContextSensitiveRelation(MDFObject sourceArtifact, String relationName) {
    Set<String> contextSensitiveRelationNames = sourceArtifact.mdfGetContextSensitiveRelationNames();
    return contextSensitiveRelationNames.contains(relationName);
  }

  /**
   * @return whether the composite relation from the parent of rootOfAddedSubTree to it is context-sensitive; false if there is no parent
   */
  public static boolean isRelationToParentContextSensitive(MDFObject rootOfAddedSubTree) {
    MDFObject parent = rootOfAddedSubTree.refImmediateComposite();
    if (parent == null) {
      return false;
    }

    // rootOfAddedSubTree has a parent at this point
    String compositeRelationName = rootOfAddedSubTree.mdfGetImmediateCompositeRelationInfo().getOppositeRoleName();
    return isContextSensitiveRelation(parent, compositeRelationName);
  }

  /**
   * Enables or disables comparison of attributes
   */
  public void setCompareAttributes(boolean compareAttributes) {
    _compareAttributes = compareAttributes;
  }
}
