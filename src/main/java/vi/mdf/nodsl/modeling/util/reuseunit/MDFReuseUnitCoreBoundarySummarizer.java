/*
 * Sorts the artifacts that MDFContainedInReuseUnitCalculator maps to non-propagated core or
 * boundary reuse units into top-level ones and ones nested under another such artifact, and
 * records hierarchy conflicts along the way. The static entry builds a fresh instance and fetches
 * the two maps, runs the core pass and then the boundary pass, and hands everything to an
 * MDFReuseUnitSummarization. Both passes write to the same parent maps, error list and summarized
 * sets. The boundary pass reads the summarized core set, so it must run second.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import aquintos.utilities.collections.MultiValueSetMap;
import aquintos.utilities.collections.NonUniqueValueMultiValueMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;

public class MDFReuseUnitCoreBoundarySummarizer {
    /**
     * Maps a nested artifact to its nearest core or boundary ancestor, as found by
     * checkParentHierarchy; the inverse map below is filled in the same step, so the two stay
     * consistent, and an artifact with an entry here is never added to a summarized set.
     */
    private final Map<MDFObject, MDFObject> _childToRepresentiveParent = new HashMap<>();
    private final MultiValueSetMap<MDFObject, MDFObject> _representiveParentToChilds = new MultiValueSetMap<>();
    private final List<MDFReuseUnitHierarchyError> _errors = new ArrayList<>();
    private final Set<MDFObject> _summarizedCore = new HashSet<>();
    private final Set<MDFObject> _summarizedBoundary = new HashSet<>();
    /**
     * Both maps stay null until summarizeCoreBoundaryInternal sets them; summarizeCore,
     * summarizeBoundary and checkParentHierarchy all read them, so none of these may run earlier.
     */
    private NonUniqueValueMultiValueMap<MDFObject, MDFReuseUnit> _coreArtifacts2NonPropagatedReuseUnits;
    private NonUniqueValueMultiValueMap<MDFObject, MDFReuseUnit> _boundaryArtifacts2NonPropagatedReuseUnits;

    private MDFReuseUnitCoreBoundarySummarizer() {
    }

    /**
     * Each call needs a new instance because the fields accumulate results, and reusing one would
     * mix artifacts and errors of different reuse units.
     */
    public static IMDFReuseUnitSummarization summarizeCoreBoundary(final MDFReuseUnit reuseUnit) {
        return new MDFReuseUnitCoreBoundarySummarizer().summarizeCoreBoundaryInternal(reuseUnit);
    }

    private IMDFReuseUnitSummarization summarizeCoreBoundaryInternal(final MDFReuseUnit reuseUnit) {
        final MDFContainedInReuseUnitCalculator containedInReuseUnit = new MDFContainedInReuseUnitCalculator(reuseUnit);

        this._coreArtifacts2NonPropagatedReuseUnits = containedInReuseUnit.getCoreArtifacts2NonPropagatedReuseUnits();
        this._boundaryArtifacts2NonPropagatedReuseUnits = containedInReuseUnit.getBoundaryArtifacts2NonPropagatedReuseUnits();

        // summarizeBoundary skips artifacts already placed in _summarizedCore, so swapping these
        // two calls would let an artifact that is both core and boundary land in both sets.
        summarizeCore();
        summarizeBoundary();

        // The error list and summarized sets handed over are these fields themselves, together
        // with the exact-unit maps and both parent maps for relevance lookups.
        return new MDFReuseUnitSummarization(reuseUnit, this._summarizedCore, this._summarizedBoundary, this._errors,
                new MDFRelevantArtifactAndReuseUnitCalculator(containedInReuseUnit.getCoreArtifacts2ExactReuseUnits(),
                        containedInReuseUnit.getBoundaryArtifacts2ExactReuseUnits(), this._childToRepresentiveParent,
                        this._representiveParentToChilds));
    }

    private void summarizeCore() {
        for (final Map.Entry<MDFObject, List<MDFReuseUnit>> entry : this._coreArtifacts2NonPropagatedReuseUnits.entrySet()) {
            final MDFObject coreArtifact = entry.getKey();
            final List<MDFReuseUnit> coreReuseUnitsOfArtifact = entry.getValue();

            // Check for corner cases...
            final List<MDFReuseUnit> reuseUnitWhereCoreArtifactIsDirectBoundary = this._boundaryArtifacts2NonPropagatedReuseUnits.get(coreArtifact);
            // The lookup must give an empty list, not null, for an artifact that is never
            // boundary, because isEmpty is called on it directly.
            if (!reuseUnitWhereCoreArtifactIsDirectBoundary.isEmpty()) {
                // Core artifact is also direct boundary: report every core reuse unit that is a child of such a boundary reuse unit
                final NonUniqueValueMultiValueMap<MDFReuseUnit, MDFReuseUnit> parentReuseUnitsByChildReuseUnits = collectAllThatAreChildren(coreReuseUnitsOfArtifact, reuseUnitWhereCoreArtifactIsDirectBoundary);
                if (!parentReuseUnitsByChildReuseUnits.isEmpty()) {
                    for (final Map.Entry<MDFReuseUnit, List<MDFReuseUnit>> conflictEntry : parentReuseUnitsByChildReuseUnits.entrySet()) {
                        this._errors.add(new MDFReuseUnitHierarchyError(ReuseUnitArtifactWrapper.coreArtifact(coreArtifact, conflictEntry.getKey()),
                                ReuseUnitArtifactWrapper.boundaryArtifact(coreArtifact, conflictEntry.getValue())));
                    }
                }

            }

            // Default case: check for parent hierarchy...
            final ReuseUnitArtifactWrapper parentHierarchyCheck = checkParentHierarchy(coreArtifact);
            // This runs after the corner case whatever it found, so one artifact can yield both
            // kinds of error; an artifact with an ancestor is represented by that ancestor and
            // left out of the summarized core.
            if (parentHierarchyCheck != null) {
                this._childToRepresentiveParent.put(coreArtifact, parentHierarchyCheck.getArtifact());
                this._representiveParentToChilds.put(parentHierarchyCheck.getArtifact(), coreArtifact);

                // A parent in core or boundary exists: check the hierarchy for errors
                checkForErrorsInCoreHierarchy(coreArtifact, coreReuseUnitsOfArtifact, parentHierarchyCheck);
            } else {
                // No ancestor up to the root carries a non-propagated core or boundary unit, so
                // the artifact counts as a top-level core artifact.
                this._summarizedCore.add(coreArtifact);
            }
        }
    }

    /**
     * Tests every child against every parent with MDFReuseUnitUtility.isChildOfReuseUnit, so the
     * cost is the product of the two list sizes. The result maps each matching child to all
     * parents it belongs to. An empty list on either side gives an empty map.
     */
    private static NonUniqueValueMultiValueMap<MDFReuseUnit, MDFReuseUnit> collectAllThatAreChildren(final List<MDFReuseUnit> potentialChildReuseUnits,
                                                                                                     final List<MDFReuseUnit> parentReuseUnits) {
        final NonUniqueValueMultiValueMap<MDFReuseUnit, MDFReuseUnit> parentReuseUnitsByChildReuseUnits = new NonUniqueValueMultiValueMap<>();
        for (final MDFReuseUnit potentialChildReuseUnit : potentialChildReuseUnits) {
            for (final MDFReuseUnit parentReuseUnit : parentReuseUnits) {
                if (MDFReuseUnitUtility.isChildOfReuseUnit(potentialChildReuseUnit, parentReuseUnit)) {
                    parentReuseUnitsByChildReuseUnits.put(potentialChildReuseUnit, parentReuseUnit);
                }
            }
        }
        return parentReuseUnitsByChildReuseUnits;
    }

    /**
     * Reports errors for a core artifact nested under a core or boundary ancestor. A conflict
     * exists when a reuse unit of the ancestor is a child of one of this artifact's core units,
     * which inverts the artifact nesting.
     */
    private void checkForErrorsInCoreHierarchy(final MDFObject coreArtifact,
                                               final List<MDFReuseUnit> coreReuseUnitsOfArtifact,
                                               final ReuseUnitArtifactWrapper parentHierarchyCheck) {
        // The argument order is swapped against the corner case: here the ancestor's units are the
        // potential children and the artifact's core units the parents.
        final NonUniqueValueMultiValueMap<MDFReuseUnit, MDFReuseUnit> parentReuseUnitsByChildReuseUnits = collectAllThatAreChildren(parentHierarchyCheck.getCReuseUnits(), coreReuseUnitsOfArtifact);
        if (!parentReuseUnitsByChildReuseUnits.isEmpty()) {
            // Run through all children and add errors.... we don't throw an exception!
            for (final Map.Entry<MDFReuseUnit, List<MDFReuseUnit>> conflictEntry : parentReuseUnitsByChildReuseUnits.entrySet()) {
                final MDFReuseUnit keyReuseUnit = conflictEntry.getKey();
                final ReuseUnitArtifactWrapper toAddCheck = ReuseUnitArtifactWrapper.fromExisting(parentHierarchyCheck, keyReuseUnit);
                // True when the key unit was matched against itself, i.e. the same unit holds both
                // the ancestor and the nested artifact.
                final boolean isInSameAsset = conflictEntry.getValue().contains(keyReuseUnit);
                this._errors.add(new MDFReuseUnitHierarchyError(toAddCheck,
                        ReuseUnitArtifactWrapper.coreArtifact(coreArtifact, conflictEntry.getValue()),
                        true, isInSameAsset));
            }
        } else {
            // Without inverted units, an ancestor that is only boundary is still reported, because
            // a core artifact sits under it; a core ancestor gives no error here.
            if (!parentHierarchyCheck.isCoreArtifact()) {
                this._errors.add(new MDFReuseUnitHierarchyError(ReuseUnitArtifactWrapper.coreArtifact(coreArtifact, coreReuseUnitsOfArtifact), parentHierarchyCheck));
            }
        }
    }


    /**
     * Mirrors summarizeCore for boundary artifacts but has no corner case. For an artifact that is
     * also core, checkParentHierarchy finds the same ancestor as in the core pass, so the map
     * entries are written again with the same values.
     */
    private void summarizeBoundary() {
        for (final Map.Entry<MDFObject, List<MDFReuseUnit>> entry : this._boundaryArtifacts2NonPropagatedReuseUnits.entrySet()) {
            final MDFObject boundaryArtifact = entry.getKey();
            final List<MDFReuseUnit> boundaryReuseUnitsOfArtifact = entry.getValue();

            final ReuseUnitArtifactWrapper parentHierarchyCheck = checkParentHierarchy(boundaryArtifact);
            if (parentHierarchyCheck != null) {
                this._childToRepresentiveParent.put(boundaryArtifact, parentHierarchyCheck.getArtifact());
                this._representiveParentToChilds.put(parentHierarchyCheck.getArtifact(), boundaryArtifact);

                // Though a parent exists, we MAY have an error (parent reuse units may be children of the boundary reuse units)
                checkForErrorsInBoundaryHierarchy(boundaryArtifact, boundaryReuseUnitsOfArtifact, parentHierarchyCheck);
            } else {
                // An artifact that is both core and boundary and has no ancestor stays only in the
                // core set.
                if (!this._summarizedCore.contains(boundaryArtifact)) {
                    this._summarizedBoundary.add(boundaryArtifact);
                }
            }
        }
    }

    /**
     * Unlike the core check, a boundary artifact under a core or boundary ancestor is reported
     * only when the ancestor's units are children of its boundary units. Otherwise nothing is
     * added.
     */
    private void checkForErrorsInBoundaryHierarchy(final MDFObject boundaryArtifact,
                                                   final List<MDFReuseUnit> boundaryReuseUnitsOfArtifact,
                                                   final ReuseUnitArtifactWrapper parentHierarchyCheck) {
        final List<MDFReuseUnit> parentReuseUnits = parentHierarchyCheck.getCReuseUnits();
        final NonUniqueValueMultiValueMap<MDFReuseUnit, MDFReuseUnit> parentReuseUnitsByChildReuseUnits = collectAllThatAreChildren(parentReuseUnits, boundaryReuseUnitsOfArtifact);
        if (!parentReuseUnitsByChildReuseUnits.isEmpty()) {
            // Run through all children and add errors.... we don't throw an exception!
            for (final Map.Entry<MDFReuseUnit, List<MDFReuseUnit>> conflictEntry : parentReuseUnitsByChildReuseUnits.entrySet()) {
                final MDFReuseUnit keyReuseUnit = conflictEntry.getKey();
                final ReuseUnitArtifactWrapper toAddCheck = ReuseUnitArtifactWrapper.fromExisting(parentHierarchyCheck, keyReuseUnit);
                // As in the core check, true when the key unit also appears among its own parents.
                final boolean isInSameAsset = conflictEntry.getValue().contains(keyReuseUnit);
                this._errors.add(new MDFReuseUnitHierarchyError(toAddCheck,
                        ReuseUnitArtifactWrapper.boundaryArtifact(boundaryArtifact, conflictEntry.getValue()),
                        true, isInSameAsset));
            }
        }
    }

    /**
     * Walks up refImmediateComposite from the artifact's container and returns the first ancestor
     * with non-propagated units, checking core before boundary at each level. The artifact itself
     * is never tested. E.g. artifact A in package P in model M, where P has none and M has core
     * units [R1], gives a core wrapper of (M, [R1]). It returns null once the root is passed.
     */
    private ReuseUnitArtifactWrapper checkParentHierarchy(final MDFObject artifact) {
        MDFObject parent = artifact.refImmediateComposite();
        while (parent != null) {
            final List<MDFReuseUnit> coreReuseUnitsOfParent = this._coreArtifacts2NonPropagatedReuseUnits.get(parent);
            if (!coreReuseUnitsOfParent.isEmpty()) {
                return ReuseUnitArtifactWrapper.coreArtifact(parent, coreReuseUnitsOfParent);
            } else {
                final List<MDFReuseUnit> boundaryReuseUnitsOfParent = this._boundaryArtifacts2NonPropagatedReuseUnits.get(parent);
                if (!boundaryReuseUnitsOfParent.isEmpty()) {
                    return ReuseUnitArtifactWrapper.boundaryArtifact(parent, boundaryReuseUnitsOfParent);
                }
            }

            parent = parent.refImmediateComposite();
        }
        return null;
    }
}
