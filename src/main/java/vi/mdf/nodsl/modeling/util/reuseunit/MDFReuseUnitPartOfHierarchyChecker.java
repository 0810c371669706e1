/*
 * Gathers, once at construction, every artifact in the core and boundary trees of one or several
 * reuse units, and afterwards answers membership by a set lookup.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import java.util.HashSet;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;

/**
 * Allows for checking if an artifact is part of a reuse unit hierarchy.
 */
public class MDFReuseUnitPartOfHierarchyChecker {
    private final Set<MDFObject> _completeArtifactTreeOfReuseUnitCoreBoundary;


    public MDFReuseUnitPartOfHierarchyChecker(final MDFReuseUnit reuseUnit) {
        this._completeArtifactTreeOfReuseUnitCoreBoundary = MDFReuseUnitUtility.fetchCompleteCoreAndBoundaryIncludingSubtrees(reuseUnit);
    }

    /**
     * Unions the trees of all given units, so an artifact shared by several is stored once; an
     * empty set makes every later query return false.
     */
    public MDFReuseUnitPartOfHierarchyChecker(final Set<MDFReuseUnit> reuseUnits) {
        this._completeArtifactTreeOfReuseUnitCoreBoundary = new HashSet<>();
        for (final MDFReuseUnit mdfReuseUnit : reuseUnits) {
            this._completeArtifactTreeOfReuseUnitCoreBoundary.addAll(MDFReuseUnitUtility.fetchCompleteCoreAndBoundaryIncludingSubtrees(mdfReuseUnit));
        }
    }

    public boolean isPartOfReuseUnitHierarchy(final MDFObject artifact) {
        return this._completeArtifactTreeOfReuseUnitCoreBoundary.contains(artifact);
    }

}
