/*
 * Static helpers that answer questions about reuse units in an MDF model: which artifacts make up
 * their core and boundary, which artifacts are marked for core or boundary integration, and which
 * reuse units contain a given artifact. Navigation runs upward through the containment chain via
 * refImmediateComposite (parents, roots, integration owners) and downward via
 * mdfGetContainedReuseUnits (the nested hierarchy). A contained unit whose class carries the
 * RU_IS_PROPAGATED tag counts as propagated, and its parent is treated as its main unit. The class
 * keeps no state; most methods build a fresh HashSet per call, while the lookup behind
 * findSharedReuseUnits first checks TempCacheRegistry for a precomputed summarization. Iteration
 * and summarization are delegated to MDFReuseUnitIterable and MDFReuseUnitCoreBoundarySummarizer.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import aquintos.utilities.caching.TempCacheRegistry;
import aquintos.utilities.collections.MultiValueSetMap;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Assert;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.novosoft.mdf.ext.MDFReuseUnitBoundaryIntegrationOwner;
import ru.novosoft.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.novosoft.mdf.ext.MDFReuseUnitCoreIntegrationOwner;
import ru.novosoft.mdf.ext.MDFReuseUnitIntegration;
import ru.novosoft.mdf.ext.MDFTag;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.iterator.IIterableWithSet;
import vi.mdf.nodsl.modeling.util.iterator.MDFReuseUnitIterable;

@Keep
@KeepPublicProtectedClassMembers
public class MDFReuseUnitUtility {

  /**
   * Collects the unit and all nested contained units first, then unions each one's direct core and
   * boundary, so an artifact listed in several units appears only once.
   */
  public static final Set<MDFObject> fetchCompleteCoreAndBoundary(MDFReuseUnit reuseUnit) {
    Set<MDFReuseUnit> reuseUnitHierarchy = MDFReuseUnitUtility.getCompleteReuseUnitHierarchy(reuseUnit);
    return fetchCoreAndBoundary(reuseUnitHierarchy);
  }
  
  /**
   * Each direct-or-nested core/boundary artifact is added together with its descendants; the
   * result set itself is handed to getAllChildrenRecursive so everything accumulates in one set.
   */
  public static final Set<MDFObject> fetchCompleteCoreAndBoundaryIncludingSubtrees(MDFReuseUnit reuseUnit) {
    Set<MDFObject> result = new HashSet<>();
    for (MDFObject artifact : fetchCompleteCoreAndBoundary(reuseUnit)) {
      result.add(artifact);
      MDFObjectUtil.getAllChildrenRecursive(artifact, result);
    }
    return result;
  }
  
  /**
   * Maps every element of each summarized core or boundary artifact's subtree to that artifact.
   * Core is filled before boundary, and put replaces earlier entries, so a child reached from both
   * a core and a boundary artifact ends up mapped to the boundary one.
   */
  public static final Map<MDFObject, MDFObject> fetchCompleteCoreBoundaryFirstParentInformation(MDFReuseUnit reuseUnit) {
    IMDFReuseUnitSummarization summarization = MDFReuseUnitCoreBoundarySummarizer.summarizeCoreBoundary(reuseUnit);
    
    Map<MDFObject, MDFObject> childParentInformation = new HashMap<>();
    fillCoreBoundaryParentInformationRecursively(summarization.getSummarizedCore(), childParentInformation);
    fillCoreBoundaryParentInformationRecursively(summarization.getSummarizedBoundary(), childParentInformation);
    return childParentInformation;
  }
  
  /**
   * Within one collection, overlapping subtrees follow the same rule: the parent iterated last
   * wins for a shared child.
   */
  private static final void fillCoreBoundaryParentInformationRecursively(Collection<MDFObject> parents, Map<MDFObject, MDFObject> childParentInformation) {
    for (MDFObject artifactInCoreBoundary : parents) {
      artifactInCoreBoundary.subtree().forEach(child -> childParentInformation.put(child, artifactInCoreBoundary));
    }
  }
  
  
  /**
   * Direct core and boundary of this single unit only; contained units are not visited.
   */
  public static final Set<MDFObject> fetchCoreAndBoundary(MDFReuseUnit reuseUnit) {
    return fetchCoreAndBoundary(reuseUnit, new HashSet<>());
  }
  
  /**
   * The private overloads take the target set so results can accumulate; the public overloads
   * always pass a new HashSet.
   */
  private static final Set<MDFObject> fetchCoreAndBoundary(MDFReuseUnit reuseUnit, Set<MDFObject> result) {
    result.addAll(reuseUnit.mdfGetReuseUnitCore());
    result.addAll(reuseUnit.mdfGetReuseUnitBoundary());
    
    return result;
  }
  
  
  /**
   * Only the listed units are read, with no descent into contained units;
   * fetchCompleteCoreAndBoundary gets the nested ones by passing an already expanded hierarchy.
   */
  public static final Set<MDFObject> fetchCoreAndBoundary(Collection<MDFReuseUnit> reuseUnits) {
    return fetchCoreAndBoundary(reuseUnits, new HashSet<>());
  }
  
  private static final Set<MDFObject> fetchCoreAndBoundary(Collection<MDFReuseUnit> reuseUnits, Set<MDFObject> result) {
    for (MDFReuseUnit reuseUnit : reuseUnits) {
      result.addAll(reuseUnit.mdfGetReuseUnitCore());
      result.addAll(reuseUnit.mdfGetReuseUnitBoundary());
    }
    
    return result;
  }
  
  /**
   * Same as fetchCompleteCoreAndBoundaryIncludingSubtrees but starting from the direct core and
   * boundary only, without nested units.
   */
  public static final Set<MDFObject> fetchCoreAndBoundaryIncludingSubtrees(MDFReuseUnit reuseUnit) {
    Set<MDFObject> result = new HashSet<>();
    for (MDFObject artifact : fetchCoreAndBoundary(reuseUnit)) {
      result.add(artifact);
      MDFObjectUtil.getAllChildrenRecursive(artifact, result);
    }
    return result;
  }
  
  /**
   * Fetches all core artifacts including those of all contained reuse units.
   * @param reuseUnit
   * @return
   */
  public static final Set<MDFObject> fetchCompleteCore(MDFReuseUnit reuseUnit) {
    Set<MDFObject> result = new HashSet<>();
    result.addAll(reuseUnit.mdfGetReuseUnitCore());
    
    // Depth-first recursion: each child call builds its own set, which is merged here, so the core
    // of arbitrarily deep nesting is included.
    for (MDFReuseUnit childReuseUnit : reuseUnit.mdfGetContainedReuseUnits()) {
      result.addAll(fetchCompleteCore(childReuseUnit));
    }
    return result;
  }
  
  /**
   * Fetches all boundary artifacts including those of all contained reuse units.
   * @param reuseUnit
   * @return
   */
  public static final Set<MDFObject> fetchCompleteBoundary(MDFReuseUnit reuseUnit) {
    Set<MDFObject> result = new HashSet<>();
    result.addAll(reuseUnit.mdfGetReuseUnitBoundary());
    
    // Mirrors fetchCompleteCore, recursing through contained units but reading boundaries instead.
    for (MDFReuseUnit childReuseUnit : reuseUnit.mdfGetContainedReuseUnits()) {
      result.addAll(fetchCompleteBoundary(childReuseUnit));
    }
    return result;
  }
  
  /**
   * Includes propagated and non propagated boundary artifacts.
   * @param reuseUnit
   * @return
   */
  public static final Set<MDFObject> fetchBoundaryIncludingPropagated(MDFReuseUnit reuseUnit) {
    Set<MDFObject> result = new HashSet<>();
    
    result.addAll(reuseUnit.mdfGetReuseUnitBoundary());
    
    // Only the first propagated child found by getPropagatedReuseUnit is considered; without one,
    // the result is just the direct boundary.
    MDFReuseUnit propagatedReuseUnit = getPropagatedReuseUnit(reuseUnit);
    if (propagatedReuseUnit != null) {
      result.addAll(propagatedReuseUnit.mdfGetReuseUnitBoundary());
    }
    
    return result;
  }
  
  /**
   * Boundary artifacts are not included; for each passed unit, its complete nested core plus every
   * descendant of those core artifacts is gathered into one set.
   */
  public static final Set<MDFObject> fetchCompleteCoreIncludingSubtrees(Collection<? extends MDFReuseUnit> reuseUnits) {
    Set<MDFObject> result = new HashSet<>();
    
    for (MDFReuseUnit reuseUnit : reuseUnits) {
      for (MDFObject artifact : fetchCompleteCore(reuseUnit)) {
        result.add(artifact);
        MDFObjectUtil.getAllChildrenRecursive(artifact, result);
      }
    }
    return result;
  }
  
  /**
   * @param reuseUnit
   * @return the core and boundary artifacts that are marked for integration on the passed reuse unit
   */
  public static final Set<MDFObject> fetchCoreAndBoundaryIntegration(MDFReuseUnit reuseUnit) {
    Set<MDFObject> result = new HashSet<>();
    
    // A null unit yields an empty mutable set instead of an exception.
    if (reuseUnit == null) {
      return result;
    }
    // Either integration element may be absent; only the ones that exist contribute artifacts.
    MDFReuseUnitCoreIntegration mdfCoreIntegration = reuseUnit.mdfGetCoreIntegration();
    if (mdfCoreIntegration != null) {
      result.addAll(mdfCoreIntegration.mdfGetCoreArtifactsToIntegrate());
    }
    MDFReuseUnitBoundaryIntegration mdfBoundaryIntegration = reuseUnit.mdfGetBoundaryIntegration();
    if (mdfBoundaryIntegration != null) {
      result.addAll(mdfBoundaryIntegration.mdfGetBoundaryArtifactsToIntegrate());
    }
    return result;
  }
  
  /**
   * @param reuseUnit
   * @return All Core Artifacts that are marked for integration.
   */
  public static final Set<MDFObject> fetchCoreToIntegrate(MDFReuseUnit reuseUnit) {
    Set<MDFObject> result = new HashSet<>();
    if (reuseUnit == null) {
      return result;
    }
    MDFReuseUnitCoreIntegration mdfCoreIntegration = reuseUnit.mdfGetCoreIntegration();
    if (mdfCoreIntegration != null) {
      result.addAll(mdfCoreIntegration.mdfGetCoreArtifactsToIntegrate());
    }
    return result;
  }
  
  /**
   * @param reuseUnit
   * @return All Core Artifacts in complete reuse unit hierachy that are marked for integration.
   */
  public static final Set<MDFObject> fetchCoreToIntegrateRecursive(MDFReuseUnit reuseUnit) {
    Set<MDFObject> recursiveCoreToIntegrate = new HashSet<>();
    // The hierarchy set contains the unit itself, so its own integration artifacts are part of the
    // result alongside those of all nested units.
    Set<MDFReuseUnit> allReuseUnits = MDFReuseUnitUtility.getCompleteReuseUnitHierarchy(reuseUnit);
    for (MDFReuseUnit currentReuseUnit : allReuseUnits) {
      recursiveCoreToIntegrate.addAll(fetchCoreToIntegrate(currentReuseUnit));
    }
    return recursiveCoreToIntegrate;
  }
  
  /**
   * @param reuseUnit
   * @return All Boundary Artifacts that are marked for integration.
   */
  public static final Set<MDFObject> fetchBoundaryToIntegrate(MDFReuseUnit reuseUnit) {
    Set<MDFObject> result = new HashSet<>();
    if (reuseUnit == null) {
      return result;
    }
    MDFReuseUnitBoundaryIntegration mdfBoundaryIntegration = reuseUnit.mdfGetBoundaryIntegration();
    if (mdfBoundaryIntegration != null) {
      result.addAll(mdfBoundaryIntegration.mdfGetBoundaryArtifactsToIntegrate());
    }
    return result;
  }
  
  /**
   * @param reuseUnit
   * @return all Boundary Artifacts in complete reuse unit hierachy that are marked for integration.
   */
  public static final Set<MDFObject> fetchBoundaryToIntegrateRecursive(MDFReuseUnit reuseUnit) {
    Set<MDFObject> recursiveBoundaryToIntegrate = new HashSet<>();
    // Same pattern as fetchCoreToIntegrateRecursive, applied to boundary integration.
    Set<MDFReuseUnit> allReuseUnits = MDFReuseUnitUtility.getCompleteReuseUnitHierarchy(reuseUnit);
    for (MDFReuseUnit currentReuseUnit : allReuseUnits) {
      recursiveBoundaryToIntegrate.addAll(fetchBoundaryToIntegrate(currentReuseUnit));
    }
    
    return recursiveBoundaryToIntegrate;
  }
  
  /**
   * @param reuseUnit
   * @return all Core and Boundary Artifacts in complete reuse unit hierachy that are marked for integration.
   */
  public static final Set<MDFObject> fetchCoreAndBoundaryToIntegrateRecursive(MDFReuseUnit reuseUnit) {
    // Despite the variable name, each unit contributes both its core and boundary integration
    // artifacts.
    Set<MDFObject> recursiveCoreToIntegrate = new HashSet<>();
    Set<MDFReuseUnit> allReuseUnits = MDFReuseUnitUtility.getCompleteReuseUnitHierarchy(reuseUnit);
    for (MDFReuseUnit currentReuseUnit : allReuseUnits) {
      recursiveCoreToIntegrate.addAll(fetchCoreAndBoundaryIntegration(currentReuseUnit));
    }
    
    return recursiveCoreToIntegrate;
  }
  
  /**
   * @param reuseUnit
   * @return the "main" reuse unit of a complete hierachy of reuse units
   */
  public static final MDFReuseUnit getRootReuseUnit(MDFReuseUnit reuseUnit) {
    // Recurses upward while the immediate composite is a reuse unit. Example: A contains B
    // contains C, and A sits in a non-reuse-unit container; starting from C the calls go C to B to
    // A, and A is returned.
    MDFReuseUnit rootReuseUnit = reuseUnit;
    
    MDFObject refImmediateComposite = reuseUnit.refImmediateComposite();
    if (refImmediateComposite instanceof MDFReuseUnit) {
      rootReuseUnit = getRootReuseUnit((MDFReuseUnit) refImmediateComposite);
    }
    
    return rootReuseUnit;
  }
  
  /**
   * @param reuseUnit
   * @return a Set of all reuse units between reuseUnit and root reuse unit, including rootReuseUnit and reuseUnit
   */
  public static final Set<MDFReuseUnit> getPathToRootReuseUnit(MDFReuseUnit reuseUnit) {
    // Insertion order is kept, so the set starts with the passed unit and ends with the root;
    // getReuseUnitsByRootReuseUnit depends on the last element being the root. For C in B in A
    // this yields C, B, A.
    Set<MDFReuseUnit> path = new LinkedHashSet<>();
    path.add(reuseUnit);
    MDFObject refImmediateComposite = reuseUnit.refImmediateComposite();
    
    while (refImmediateComposite instanceof MDFReuseUnit) {
      path.add((MDFReuseUnit) refImmediateComposite);
      refImmediateComposite = refImmediateComposite.refImmediateComposite();
    }
    
    return path;
  }
  
  /**
   * Fills all reuse units in the ReuseUnit hierarchy (can be also a sub reuse unit) into allReuseUnits.
   * @param rootReuseUnit
   * @param allReuseUnits
   */
  public static final void getAllReuseUnitsRecursive(MDFReuseUnit rootReuseUnit,
      Set<MDFReuseUnit> allReuseUnits) {
    // The unit is added before descending; the set collapses units reached more than once.
    allReuseUnits.add(rootReuseUnit);
    Collection<MDFReuseUnit> containedReuseUnits = rootReuseUnit.mdfGetContainedReuseUnits();
    for (MDFReuseUnit containdReuseUnit : containedReuseUnits) {
      getAllReuseUnitsRecursive(containdReuseUnit, allReuseUnits);
    }
  }
  
  /**
   * @param rootReuseUnit
   * @return Fetches all reuse units in the ru hierachy (also the passed reuse unit).
   */
  public static Set<MDFReuseUnit> getCompleteReuseUnitHierarchy(MDFReuseUnit rootReuseUnit) {
    // Result is an unordered HashSet containing the passed unit and every nested unit below it.
    Set<MDFReuseUnit> allReuseUnits = new HashSet<>();
    getAllReuseUnitsRecursive(rootReuseUnit, allReuseUnits);
    return allReuseUnits;
  }

  /**
   * @param rootReuseUnits
   * @return Fetches all reuse units in the ru hierachies (also the passed reuse units).
   */
  public static Set<MDFReuseUnit> getCompleteReuseUnitHierarchy(Collection<MDFReuseUnit> rootReuseUnits) {
    Set<MDFReuseUnit> allReuseUnits = new HashSet<>();
    // Overlapping hierarchies among the passed roots are merged without duplicates.
    rootReuseUnits.forEach((rootReuseUnit) -> allReuseUnits.addAll(getCompleteReuseUnitHierarchy(rootReuseUnit)));
    return allReuseUnits;
  }

  /**
   * @param rootReuseUnit
   * @return Fetches all reuse units in the ru hierachy (also the passed reuse unit) and all parent reuse units.
   */
  public static Set<MDFReuseUnit> getCompleteReuseUnitHierarchyIncludingParents(MDFReuseUnit rootReuseUnit) {
    return getCompleteReuseUnitHierarchyIncludingParentsInternal(rootReuseUnit, false);
  }

  /**
   * @param rootReuseUnit
   * @return Fetches all reuse units in the ru hierachy (also the passed reuse unit), all parent reuse units and the
   *         propagated reuse units of those parents.
   */
  public static Set<MDFReuseUnit> getCompleteReuseUnitHierarchyIncludingParentsWithPropagated(MDFReuseUnit rootReuseUnit) {
    return getCompleteReuseUnitHierarchyIncludingParentsInternal(rootReuseUnit, true);
  }

  /**
   * Result is the descendants of the given unit plus its ancestor chain; siblings of ancestors and
   * their subtrees are not included.
   */
  private static Set<MDFReuseUnit> getCompleteReuseUnitHierarchyIncludingParentsInternal(MDFReuseUnit rootReuseUnit, boolean propagated) {
    Set<MDFReuseUnit> allReuseUnits = new HashSet<>();
    getAllReuseUnitsRecursive(rootReuseUnit, allReuseUnits);
    addAllParents(allReuseUnits, rootReuseUnit, propagated);
    return allReuseUnits;
  }

  /**
   * The starting unit's own propagated child is not added here, but it is already present because
   * getAllReuseUnitsRecursive adds every contained unit.
   */
  private static void addAllParents(Set<MDFReuseUnit> allReuseUnits, MDFReuseUnit reuseUnit, boolean propagated) {
    MDFObject parent = reuseUnit.refImmediateComposite();

    while (parent instanceof MDFReuseUnit) {
      MDFReuseUnit parentReuseUnit = (MDFReuseUnit) parent;
      allReuseUnits.add(parentReuseUnit);
      // For each ancestor, its first propagated child is added too, but not that child's own
      // nested units.
      if (propagated) {
        MDFReuseUnit propagatedReuseUnit = MDFReuseUnitUtility.getPropagatedReuseUnit(parentReuseUnit);
        if (propagatedReuseUnit != null) {
          allReuseUnits.add(propagatedReuseUnit);
        }
      }

      parent = parent.refImmediateComposite();
    }

  }

  /**
   * Climbs the composite chain to the nearest object that is an owner. If the top is reached
   * without one, the next call receives null and Assert.isNotNull throws an
   * AssertionFailedException.
   */
  public static MDFReuseUnitCoreIntegrationOwner getReuseUnitCoreIntegrationOwner(MDFObject artifact) {
    Assert.isNotNull(artifact);
    if (artifact instanceof MDFReuseUnitCoreIntegrationOwner) {
      return (MDFReuseUnitCoreIntegrationOwner) artifact;
    }
    return getReuseUnitCoreIntegrationOwner(artifact.refImmediateComposite());
  }

  public static MDFReuseUnitBoundaryIntegrationOwner getReuseUnitBoundaryIntegrationOwner(MDFObject artifact) {
    Assert.isNotNull(artifact);
    if (artifact instanceof MDFReuseUnitBoundaryIntegrationOwner) {
      return (MDFReuseUnitBoundaryIntegrationOwner) artifact;
    }
    return getReuseUnitBoundaryIntegrationOwner(artifact.refImmediateComposite());
  }

  /**
   * Collects the reuse units that contain the artifact in their core or boundary.
   *
   * @param artifact
   * @return
   */
  public static Set<MDFReuseUnit> getAllReuseUnitsWhichContainArtifact(MDFObject artifact) {
    Set<MDFReuseUnit> reuseUnits = new HashSet<>();
    // Only direct membership of this object counts; ancestors are not inspected here.
    Collection<MDFReuseUnit> mdfGetCoreOfReuseUnit = artifact.mdfGetCoreOfReuseUnits();
    reuseUnits.addAll(mdfGetCoreOfReuseUnit);

    Collection<MDFReuseUnit> mdfGetBoundaryOfReuseUnits = artifact.mdfGetBoundaryOfReuseUnits();
    reuseUnits.addAll(mdfGetBoundaryOfReuseUnits);

    return reuseUnits;
  }

  /**
   * Each key maps to the units containing that artifact or any of its ancestors; duplicate input
   * artifacts simply overwrite the same entry.
   */
  public static Map<MDFObject, Set<MDFReuseUnit>> getAllReuseUnitsWhichContainArtifactsOrParents(
      Collection<MDFObject> artifacts) {
    Map<MDFObject, Set<MDFReuseUnit>> reuseUnitMap = new HashMap<>();
    for (MDFObject artifact : artifacts) {
      Set<MDFReuseUnit> reuseUnits = getAllReuseUnitsWhichContainArtifactOrParents(artifact);
      reuseUnitMap.put(artifact, reuseUnits);
    }
    return reuseUnitMap;
  }

  public static Set<MDFReuseUnit> getAllReuseUnitsWhichContainArtifactOrParents(MDFObject artifact) {
    // The always-true predicate makes the walk continue to the top of the containment chain.
    return getAllReuseUnitsWhichContainArtifactOrParents(artifact, mdfObject -> true);
  }

  private static Set<MDFReuseUnit> getAllReuseUnitsWhichContainArtifactOrParents(MDFObject artifact,
      Predicate<MDFObject> continueToParentCriteria) {
    Set<MDFReuseUnit> reuseUnits = new HashSet<>();
    MDFObject current = artifact;
    while (current != null) {
      // Units of the current object are added before the predicate is tested, so the object that
      // stops the walk still contributes; only its ancestors are skipped. If the predicate fails
      // for the artifact itself, only the artifact's own units are returned.
      reuseUnits.addAll(getAllReuseUnitsWhichContainArtifact(current));

      if (!continueToParentCriteria.test(current)) {
        break;
      }
      current = current.refImmediateComposite();
    }
    return reuseUnits;
  }

  /**
   * Walks the whole ancestor chain, collecting core membership only; boundary membership is
   * ignored.
   */
  public static Set<MDFReuseUnit> getAllReuseUnitsWhichContainArtifactOrParentsInCore(
      MDFObject artifact) {
    Set<MDFReuseUnit> reuseUnits = new HashSet<>();
    Collection<MDFReuseUnit> mdfGetCoreOfReuseUnit = artifact.mdfGetCoreOfReuseUnits();
    reuseUnits.addAll(mdfGetCoreOfReuseUnit);

    MDFObject parentObject = artifact.refImmediateComposite();
    while (parentObject != null) {
      mdfGetCoreOfReuseUnit = parentObject.mdfGetCoreOfReuseUnits();
      reuseUnits.addAll(mdfGetCoreOfReuseUnit);

      parentObject = parentObject.refImmediateComposite();
    }

    return reuseUnits;
  }

  /**
   * True when the object or any ancestor is a core or boundary integration element.
   */
  public static boolean isInIntegration(MDFObject object) {
    if ((getCoreIntegration(object) == null) && (getBoundaryIntegration(object) == null)) {
      return false;
    }
    return true;
  }

  public static MDFReuseUnit getReuseUnitContainingArtifactInIntegration(MDFObject artifact) {

    // Core integration is looked up first, so an object that lies under both kinds reports the
    // core's assigned unit; null when neither is found.
    MDFReuseUnitCoreIntegration coreIntegration = getCoreIntegration(artifact);
    if (coreIntegration != null) {
      return coreIntegration.mdfGetAssignedReuseUnit();
    }

    MDFReuseUnitBoundaryIntegration boundaryIntegration = getBoundaryIntegration(artifact);
    if (boundaryIntegration != null) {
      return boundaryIntegration.mdfGetAssignedReuseUnit();
    }
    return null;
  }

  /**
   * Null-safe upward recursion that ends with null once the composite chain runs out.
   */
  public static MDFReuseUnitCoreIntegration getCoreIntegration(MDFObject object) {
    if (object == null) {
      return null;
    }
    if (object instanceof MDFReuseUnitCoreIntegration) {
      return (MDFReuseUnitCoreIntegration) object;
    }
    return getCoreIntegration(object.refImmediateComposite());
  }

  private static MDFReuseUnitBoundaryIntegration getBoundaryIntegration(MDFObject object) {
    if (object == null) {
      return null;
    }
    if (object instanceof MDFReuseUnitBoundaryIntegration) {
      return (MDFReuseUnitBoundaryIntegration) object;
    }
    return getBoundaryIntegration(object.refImmediateComposite());
  }

  public static boolean isChildOfReuseUnit(MDFReuseUnit reuseUnitToCheck, MDFReuseUnit potentialParent) {
    // Compares by identity (==), not equals.
    return reuseUnitToCheck.pathToRoot().anyMatch(pathElement -> pathElement == potentialParent);
  }

  public static MDFReuseUnitIntegration getIntegration(MDFObject artifact) {
    // Core integration takes precedence; boundary integration is only searched when no core
    // integration encloses the artifact.
    MDFReuseUnitCoreIntegration coreIntegration = getCoreIntegration(artifact);
    if (coreIntegration != null) {
      return coreIntegration;
    }
    return getBoundaryIntegration(artifact);
  }

  public static Set<MDFReuseUnit> findSharedReuseUnits(MDFObject firstMDFObject, MDFObject secondMDFObject) {
    return findSharedReuseUnits(firstMDFObject, secondMDFObject, mdfObject -> true);
  }

  /**
   * Groups each object's containing units, plus every unit on their paths to the root, under that
   * root; for roots shared by both objects, the two groups are intersected. Example: first object
   * in C (path C, B, A), second in B (path B, A); both fall under root A and the result is {B, A}.
   */
  public static Set<MDFReuseUnit> findSharedReuseUnits(MDFObject firstMDFObject, MDFObject secondMDFObject,
      Predicate<MDFObject> continueToParentCriteria) {
    Set<MDFReuseUnit> result = new HashSet<>();

    MultiValueSetMap<MDFReuseUnit, MDFReuseUnit> firstRootsMap = getReuseUnitsByRootReuseUnit(firstMDFObject,
        continueToParentCriteria);
    MultiValueSetMap<MDFReuseUnit, MDFReuseUnit> secondRootsMap = getReuseUnitsByRootReuseUnit(secondMDFObject,
        continueToParentCriteria);

    for (Map.Entry<MDFReuseUnit, Set<MDFReuseUnit>> entry : firstRootsMap.entrySet()) {
      MDFReuseUnit rootReuseUnitFirst = entry.getKey();
      if (secondRootsMap.containsKey(rootReuseUnitFirst)) {
        Set<MDFReuseUnit> firstReuseUnitsToCheck = entry.getValue();
        Set<MDFReuseUnit> secondReuseUnitsToCheck = secondRootsMap.get(rootReuseUnitFirst);

        firstReuseUnitsToCheck.retainAll(secondReuseUnitsToCheck);
        result.addAll(firstReuseUnitsToCheck);
      }
    }

    return result;
  }

  private static MultiValueSetMap<MDFReuseUnit, MDFReuseUnit> getReuseUnitsByRootReuseUnit(MDFObject mdfObject,
      Predicate<MDFObject> continueToParentCriteria) {
    // When a MDFReuseUnitHierarchySummarization is registered under this key, its precomputed map
    // is returned and the passed predicate is not applied.
    Object cacheObject = TempCacheRegistry.getInstance().getCache("MDFReuseUnitHierarchySummarization");
    if (cacheObject instanceof MDFReuseUnitHierarchySummarization) {
      return ((MDFReuseUnitHierarchySummarization) cacheObject).getSummeraizedHierarchy(mdfObject);
    }
    Collection<MDFReuseUnit> reuseUnits = getAllReuseUnitsWhichContainArtifactOrParents(mdfObject,
        continueToParentCriteria);
    MultiValueSetMap<MDFReuseUnit, MDFReuseUnit> rootsMap = new MultiValueSetMap<>();

    for (MDFReuseUnit reuseUnit : reuseUnits) {
      Set<MDFReuseUnit> path = getPathToRootReuseUnit(reuseUnit);
      // The last element of the ordered path is the root, as built by getPathToRootReuseUnit.
      MDFReuseUnit rootReuseUnit = (MDFReuseUnit) path.toArray()[path.size() - 1];

      // Every unit on the path, including the root itself, is filed under that root.
      for (MDFReuseUnit pathReuseUnit : path) {
        rootsMap.put(rootReuseUnit, pathReuseUnit);
      }
    }

    return rootsMap;
  }

  /**
   * Recursive counterpart of fetchCoreAndBoundaryIntegration over all nested contained units.
   */
  public static Set<MDFObject> fetchCompleteCoreAndBoundaryIntegration(MDFReuseUnit reuseUnit) {
    Set<MDFObject> result = new HashSet<>();
    result.addAll(fetchCoreAndBoundaryIntegration(reuseUnit));
    for (MDFReuseUnit childReuseUnit : reuseUnit.mdfGetContainedReuseUnits()) {
      result.addAll(fetchCompleteCoreAndBoundaryIntegration(childReuseUnit));
    }
    return result;
  }

  public static boolean isSingletonOrChildOfSingleton(MDFObject artifact) {
    // True if any element returned by pathToRoot has a class tagged NO_REUSE_IN_CONTEXT_OF_ASSET.
    return artifact.pathToRoot().anyMatch(pathElement -> pathElement.mdfGetClass().mdfGetTags().contains(MDFTag.NO_REUSE_IN_CONTEXT_OF_ASSET));
  }

  public static MDFReuseUnit getPropagatedReuseUnit(MDFReuseUnit reuseUnit) {
    // Picks the first contained unit whose class has RU_IS_PROPAGATED; when there are several, the
    // iteration order of the contained collection decides. Null when there is none.
    Optional<MDFReuseUnit> optional = reuseUnit.mdfGetContainedReuseUnits().stream().filter(MDFReuseUnitUtility::isPropagatedReuseUnit)
            .findFirst();

    if (optional.isPresent()) {
      return optional.get();
    }
    return null;
  }

  public static Set<MDFReuseUnit> getNonPropagatedReuseUnits(MDFReuseUnit reuseUnit) {
    return collectNonPropagatedReuseUnits(reuseUnit.mdfGetContainedReuseUnits());
  }

  public static boolean isPropagatedReuseUnit(MDFReuseUnit reuseUnit) {
    return reuseUnit.mdfGetClass().mdfGetTags().contains(MDFTag.RU_IS_PROPAGATED);
  }

  public static Set<MDFReuseUnit> collectNonPropagatedReuseUnits(Collection<MDFReuseUnit> reuseUnits) {
    Predicate<MDFReuseUnit> propagatedPredicate = MDFReuseUnitUtility::isPropagatedReuseUnit;
    // Keeps units whose class lacks the propagated tag; collecting to a set collapses duplicates.
    return reuseUnits.stream().filter(propagatedPredicate.negate()).collect(Collectors.toSet());
  }

  public static Set<MDFReuseUnit> getAllMainReuseUnitsWhichContainArtifact(MDFObject artifact) {
    // Propagated units are replaced by their parent, so an artifact in both a unit and that unit's
    // propagated child yields the parent only once.
    return getAllReuseUnitsWhichContainArtifact(artifact).stream()
            .map(MDFReuseUnitUtility::getMainReuseUnitIfIsPropagated)
            .collect(Collectors.toSet());
  }

  /**
   * Indexes each artifact under every main unit containing it; any unit indexed with more than one
   * artifact contributes all of them. Example: X in U, Y in U's propagated child P, Z in V; P maps
   * to U, giving U to {X, Y} and V to {Z}, so the result is {X, Y}. Empty input yields an empty
   * set.
   */
  public static Set<MDFObject> calculateArtifactsSharingAReuseUnit(Iterable<MDFObject> mdfObjects) {
    Set<MDFObject> artifactsSharingTheSameReuseUnit = new HashSet<>();

    MultiValueSetMap<MDFReuseUnit, MDFObject> reuseUnitToArtifacts = new MultiValueSetMap<>();

    for (MDFObject mdfObject : mdfObjects) {
      getAllMainReuseUnitsWhichContainArtifact(mdfObject)
              .forEach(reuseUnit -> reuseUnitToArtifacts.put(reuseUnit, mdfObject));
    }

    reuseUnitToArtifacts.values().stream()
            .filter(potentialOverlaps -> potentialOverlaps.size() > 1)
            .forEach(artifactsSharingTheSameReuseUnit::addAll);

    return artifactsSharingTheSameReuseUnit;
  }

  public static boolean areSharingAReuseUnit(Iterable<MDFObject> mdfObjects) {
    // True as soon as at least two distinct artifacts share one main unit.
    return !calculateArtifactsSharingAReuseUnit(mdfObjects).isEmpty();
  }

  public static Set<MDFReuseUnit> getAllReuseUnitsWhichContainGivenArtifactInCoreOrCoreOfPropagatedReuseUnit(
      MDFObject artifact) {
    // Null input returns the immutable empty set; otherwise a new mutable set is returned.
    if (artifact == null) {
      return Collections.emptySet();
    }

    Set<MDFReuseUnit> resultReuseUnits = new HashSet<>();
    Collection<MDFReuseUnit> reuseUnitsToCheck = artifact.mdfGetCoreOfReuseUnits();
    for (MDFReuseUnit reuseUnit : reuseUnitsToCheck) {
      // Only core membership is read; a propagated unit is replaced by its parent, and dropped if
      // its composite is not a reuse unit.
      if (isPropagatedReuseUnit(reuseUnit)) {
        // Get the owner from propagated RUs.
        MDFObject parent = reuseUnit.refImmediateComposite();
        if (parent instanceof MDFReuseUnit) {
          resultReuseUnits.add((MDFReuseUnit) parent);
        }
      } else {
        resultReuseUnits.add(reuseUnit);
      }
    }

    return resultReuseUnits;
  }

  public static boolean isPartOfExactReuseUnit(MDFObject artifact, MDFReuseUnit reuseUnit) {
    // Normalizes to the main unit first, so passing either a main unit or its propagated child
    // gives the same answer; membership is then accepted in either of the two, for core or
    // boundary, anywhere along the artifact's pathToRoot.
    MDFReuseUnit mainReuseUnit = getMainReuseUnitIfIsPropagated(reuseUnit);
    MDFReuseUnit propagatedReuseUnit = getPropagatedReuseUnit(mainReuseUnit);

    return artifact.pathToRoot().anyMatch(p -> {
      Collection<MDFReuseUnit> coreOfReuseUnits = p.mdfGetCoreOfReuseUnits();
      Collection<MDFReuseUnit> boundaryOfReuseUnits = p.mdfGetBoundaryOfReuseUnits();

      if (coreOfReuseUnits.contains(mainReuseUnit)
              || boundaryOfReuseUnits.contains(mainReuseUnit)
              || coreOfReuseUnits.contains(propagatedReuseUnit)
              || boundaryOfReuseUnits.contains(propagatedReuseUnit)) {
        return true;
      }
      return false;
    });
  }

  public static Optional<MDFObject> getCoreBoundaryParentOfArtifact(MDFObject artifact, MDFReuseUnit reuseUnit) {
    // Unlike isPartOfExactReuseUnit, no propagated normalization is done; the first element in
    // pathToRoot order that is core or boundary of exactly this unit is returned.
    return artifact.pathToRoot().filter(pathArtifact -> pathArtifact.mdfGetCoreOfReuseUnits().contains(reuseUnit)
            || pathArtifact.mdfGetBoundaryOfReuseUnits().contains(reuseUnit)).findFirst();
  }

  public static boolean hasPredecessor(MDFReuseUnit reuseUnit) {
    // The origin is only consulted when a trace assignment exists; an inaccessible origin counts
    // as a predecessor even when no origin object is returned.
    if (reuseUnit.mdfHasTraceAssignment()) {
      if (reuseUnit.mdfGetOriginReuseUnit() != null || reuseUnit.mdfHasInaccessibleOrigin()) {
        return true;
      }
    }

    return false;
  }

  public static Set<MDFReuseUnit> getAllPredecessors(MDFReuseUnit reuseUnit) {
    Set<MDFReuseUnit> predecessors = new HashSet<>();

    // Follows the origin chain; a loop back to the start puts the start unit itself in the result.
    // Example: A's origin is B and B's is A; B and A are added, then adding B fails and {B, A} is
    // returned.
    MDFReuseUnit predecessor = reuseUnit.mdfGetOriginReuseUnit();
    while (predecessor != null) {
      if (!predecessors.add(predecessor)) {
        // we are already in a loop in the traces. Return what our set contains for now
        return predecessors;
      }

      predecessor = predecessor.mdfGetOriginReuseUnit();
    }

    return predecessors;
  }

  public static MDFReuseUnit getMainReuseUnitIfIsPropagated(MDFReuseUnit reuseUnit) {
    if (isPropagatedReuseUnit(reuseUnit)) {
      // Precondition: a propagated unit's immediate composite must be a reuse unit, otherwise this
      // cast throws ClassCastException.
      return (MDFReuseUnit) reuseUnit.refImmediateComposite();
    }
    return reuseUnit;
  }

  /**
   * Returns an iterable over all core and boundary artifacts of the passed reuse unit.
   *
   * @param reuseUnit
   * @return an iterable over the core and boundary artifacts.
   */
  public static IIterableWithSet<MDFObject> getCoreBoundaryIterable(MDFReuseUnit reuseUnit) {
    return MDFReuseUnitIterable.getCoreBoundaryIterable(reuseUnit);
  }

  /**
   * Returns an iterable over all core and boundary artifacts of the passed reuse units without duplicates.
   *
   * @param reuseUnits
   * @return an iterable over the core and boundary artifacts.
   */
  public static IIterableWithSet<MDFObject> getCoreBoundaryIterableWithoutDuplicates(Collection<MDFReuseUnit> reuseUnits) {
    // Passes true so duplicate artifacts across the units are suppressed.
    return MDFReuseUnitIterable.getCoreBoundaryIterable(reuseUnits, true);
  }

  /**
   * Returns an iterable over the core and boundary artifacts of the entire hierarchy without duplicates.
   *
   * @param reuseUnit
   * @return an iterable over the core and boundary artifacts.
   */
  public static IIterableWithSet<MDFObject> getCompleteCoreBoundaryIterableWithoutDuplicates(MDFReuseUnit reuseUnit) {
    // Fixes withoutDuplicates to true for the single-unit hierarchy variant.
    return getCompleteCoreBoundaryIterable(reuseUnit, true);
  }

  /**
   * Returns an iterable over the core and boundary artifacts of the entire hierarchy.
   *
   * @param reuseUnit
   * @param withoutDuplicates
   * @return an iterable over the core and boundary artifacts.
   */
  public static IIterableWithSet<MDFObject> getCompleteCoreBoundaryIterable(MDFReuseUnit reuseUnit, boolean withoutDuplicates) {
    return MDFReuseUnitIterable.getCompleteHierarchyCoreBoundaryIterable(reuseUnit, withoutDuplicates);
  }

  /**
   * Returns an iterable over the core and boundary artifacts of the entire hierarchies.
   *
   * @param reuseUnits
   * @param withoutDuplicates
   * @return an iterable over the core and boundary artifacts.
   */
  public static IIterableWithSet<MDFObject> getCompleteCoreBoundaryIterable(Collection<MDFReuseUnit> reuseUnits, boolean withoutDuplicates) {
    return MDFReuseUnitIterable.getCompleteHierarchyCoreBoundaryIterable(reuseUnits, withoutDuplicates);
  }

  /**
   * Returns an iterable over all reuse units contained in the hierarchy.
   *
   * @param reuseUnit
   * @return an iterable over the reuse units of the hierarchy.
   */
  public static IIterableWithSet<MDFReuseUnit> getCompleteReuseUnitHierachyIterable(MDFReuseUnit reuseUnit) {
    return MDFReuseUnitIterable.getCompleteHierarchyIterable(reuseUnit);
  }

  /**
   * Returns an iterable over all reuse units that contain the artifact as a core or boundary member.
   *
   * @param artifact
   * @return an iterable over the reuse units containing the artifact.
   */
  public static IIterableWithSet<MDFReuseUnit> getIterableOverAllReuseUnitsThatContainArtifact(MDFObject artifact) {
    return MDFReuseUnitIterable.getReuseUnitIterable(artifact);
  }

  /**
   * Walks up the hierarchy as long as the parent is a reuse unit that is not checked out.
   *
   * @param reuseUnit
   * @return the topmost reuse unit reached this way or the reuse unit itself
   */
  public static MDFReuseUnit getTopMostCheckedInParentReuseUnitOrSelf(MDFReuseUnit reuseUnit) {
    MDFReuseUnit parent = reuseUnit;
    // Stops at the first composite that is not a reuse unit or is checked out; that checked-out
    // parent is not returned. Example: C in B in A with B checked in and A checked out; starting
    // at C the walk reaches B, then stops, returning B.
    while (parent.refImmediateComposite() instanceof MDFReuseUnit && !parent.refImmediateComposite().isCheckedout()) {
      parent = (MDFReuseUnit) parent.refImmediateComposite();
    }
    return parent;
  }

  public static boolean isCoreOrBoundaryRelation(MDFRelationInfo relationInfo) {
    // True when the association end carries either the core or the boundary aggregation tag.
    if (relationInfo.getAssociationEndTags().contains(MDFTag.RU_CORE_AGGREGATION)
        || relationInfo.getAssociationEndTags().contains(MDFTag.RU_BOUNDARY_AGGREGATION)) {
      return true;
    }
    return false;
  }


}
