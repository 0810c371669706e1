/*
 * Answers, for an artifact, which reuse units reach it through itself or its ancestors, grouped by
 * the root reuse unit of each one's path, and keeps each answer per element. A second call for the
 * same element returns the same map instance without recomputing.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import aquintos.utilities.collections.MultiValueSetMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;

public class MDFReuseUnitHierarchySummarization {
    public static final String CACHE_ID = "MDFReuseUnitHierarchySummarization";
    private final Map<MDFObject, MultiValueSetMap<MDFReuseUnit, MDFReuseUnit>> _cachedSummarization = new HashMap<>();

    public MultiValueSetMap<MDFReuseUnit, MDFReuseUnit> getSummeraizedHierarchy(final MDFObject element) {
        if (isCached(element)) {
            return this._cachedSummarization.get(element);
        }

        final Collection<MDFReuseUnit> reuseUnits = MDFReuseUnitUtility.getAllReuseUnitsWhichContainArtifactOrParents(element);
        final MultiValueSetMap<MDFReuseUnit, MDFReuseUnit> rootsMap = new MultiValueSetMap<>();
        for (final MDFReuseUnit reuseUnit : reuseUnits) {
            final Set<MDFReuseUnit> path = MDFReuseUnitUtility.getPathToRootReuseUnit(reuseUnit);
            // Takes the last element in the set's iteration order as the root, so it relies on
            // getPathToRootReuseUnit returning a set that iterates from the unit toward the root.
            // A path iterating as [R3, R2, R1] puts R3, R2 and R1 under key R1.
            final MDFReuseUnit rootReuseUnit = (MDFReuseUnit) path.toArray()[path.size() - 1];
            for (final MDFReuseUnit pathReuseUnit : path) {
                rootsMap.put(rootReuseUnit, pathReuseUnit);
            }
        }
        // Stored even when no reuse unit was found, so an empty result is also reused.
        this._cachedSummarization.put(element, rootsMap);

        return rootsMap;
    }

    private boolean isCached(final MDFObject element) {
        return this._cachedSummarization.containsKey(element);
    }

}
