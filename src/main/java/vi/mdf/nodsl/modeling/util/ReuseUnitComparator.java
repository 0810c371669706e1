/*
 * Pairs the core artifacts of two reuse units, and the children beneath them, into one
 * bidirectional map, then compares the inner relations of every mapped pair in both directions.
 * check runs the two phases in that order because the relation strategies read the map.
 * fillCoreReuseMap finds a unique counterpart for each core artifact and recurses into contained
 * reuse units. collectTree walks each pair's child tree and adds matching children to the map. A
 * pairing that clashes with an existing entry is reported as a core-artifacts inconsistency
 * instead of being stored.
 */
package vi.mdf.nodsl.modeling.util;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.ext.MDFTag;

public class ReuseUnitComparator
{
    /**
     * Relation name reported by collectTree when a core pairing clashes with one already in the
     * map.
     */
    private static final String CORE_ARTEFACTS_RELATION = "coreArtifacts";

    /**
     * Checks two MDFReuseUnits for their similarity with respect to their core and inner relations.
     * 
     * @param asset first MDFReuse to check against
     * @param referenceAsset second MDFReuseUnit to check against
     * @param info information about inconsistencies, filled during the processing
     */
    public void check(MDFReuseUnit asset, MDFReuseUnit referenceAsset, ReuseInconsistentInformation info)
    {
        // A fresh map per call; one map is shared by the top-level unit and all nested units, so a
        // clash across levels is detected too.
        final BiMap<MDFObject, MDFObject> coreReuseMap = HashBiMap.create();
        fillCoreReuseMap(coreReuseMap, asset, referenceAsset, info, true);
        checkInnerRelations(info, asset, referenceAsset, coreReuseMap);
    }

    protected void checkInnerRelations(final ReuseInconsistentInformation info, final MDFReuseUnit asset, final MDFReuseUnit referenceAsset,
            final BiMap<MDFObject, MDFObject> coreReuseMap)
    {
        // The entries include pairs from nested reuse units, but every pair is checked against the
        // top-level asset and reference asset.
        for (final Map.Entry<MDFObject, MDFObject> entry : coreReuseMap.entrySet())
        {
            checkInnerRelations(entry.getKey(), entry.getValue(), asset, referenceAsset, info, coreReuseMap);
        }
    }

    protected void checkInnerRelations(final MDFObject reuse, final MDFObject referenceReuse, final MDFObject rootReuse, final MDFObject referenceRootReuse,
            final ReuseInconsistentInformation info, final BiMap<MDFObject, MDFObject> coreReuseMap)
    {

        // First run: asset side as parent, with the map translating asset objects to reference
        // objects.
        RelationReuseSyncChecker relationReuseSyncChecker = RelationReuseSyncChecker.buildForAssetCompare(
                // parentReuse
                reuse,
                // comparedParentReuse
                referenceReuse,
                // info
                info,
                // innerRelationStrategy
                new InnerRelationAssetStrategy(coreReuseMap),
                // inverse
                false);

        relationReuseSyncChecker.compareInnerRelations();

        // Second run swaps the sides and uses the inverse view of the map, so the strategy
        // translates reference objects back to asset objects.
        relationReuseSyncChecker = RelationReuseSyncChecker.buildForAssetCompare(
                // parentReuse
                referenceReuse,
                // comparedParentReuse
                reuse,
                // info
                info,
                // innerRelationStrategy
                new InnerRelationAssetStrategy(coreReuseMap.inverse()),
                // inverse
                true);

        relationReuseSyncChecker.compareInnerRelations();
    }

    /**
     * Fills and returns the same map it is given; core artifacts without a unique counterpart in
     * the reference core get no entry and no report.
     */
    protected BiMap<MDFObject, MDFObject> fillCoreReuseMap(final BiMap<MDFObject, MDFObject> coreReuseMap, final MDFReuseUnit asset,
            final MDFReuseUnit referenceAsset, final ReuseInconsistentInformation info, final boolean handleChildAssets)
    {
        final Collection<MDFObject> assetCore = asset.mdfGetReuseUnitCore();
        final Collection<MDFObject> referenceCore = referenceAsset.mdfGetReuseUnitCore();

        for (final MDFObject mdfObject : assetCore)
        {
            // Candidates are looked up in the reference asset's model, which may be the asset's
            // own model or a different one.
            final Collection<MDFObject> referenceObjects = getReuses(mdfObject, referenceAsset.mdfGetOutermostPackage());

            // only a unique reuse within the reference core is taken as counterpart
            MDFObject referenceObject = null;
            for (final MDFObject candidate : referenceObjects)
            {
                if (!referenceCore.contains(candidate))
                {
                    continue;
                }
                // A second candidate inside the reference core discards the first and stops the
                // search. Example: candidates A (outside core), B and C (both in core) give A
                // skipped, B taken, then C resets to null, so no pair. No candidates also leaves
                // null.
                if (referenceObject != null)
                {
                    referenceObject = null;
                    break;
                }
                referenceObject = candidate;
            }

            if (referenceObject != null)
            {
                collectTree(coreReuseMap, asset, referenceAsset, mdfObject, referenceObject, info);
            }
        }

        // Child units are always filled with true, so nested units at every depth are paired into
        // the same map.
        if (handleChildAssets)
        {
            handleChildAssets(coreReuseMap, asset, referenceAsset, info);
        }
        return coreReuseMap;
    }

    private static Collection<MDFObject> getReuses(final MDFObject artifact, final MDFOutermostPackage referenceOutermost)
    {
        // Same model: ask the object for its reuses directly; otherwise search the reference model
        // by the artifact's UUID together with its versioned artifact's UUID.
        if (artifact.mdfGetOutermostPackage() == referenceOutermost)
        {
            return MDFObjectUtil.getReUsesOfObject(artifact, true);
        }
        else
        {
            return MDFObjectUtil.getReusesByUUID(artifact.getUUID(), referenceOutermost, artifact.getVersionedArtifact().getUUID());
        }
    }

    private void handleChildAssets(final BiMap<MDFObject, MDFObject> coreReuseMap, final MDFReuseUnit asset, final MDFReuseUnit referenceAsset,
            final ReuseInconsistentInformation info)
    {
        final Collection<MDFReuseUnit> childReuseUnits = asset.mdfGetContainedReuseUnits();

        // A child unit with no counterpart in the reference asset is skipped, together with
        // everything nested in it.
        for (final MDFReuseUnit childReuseUnit : childReuseUnits)
        {
            final MDFReuseUnit childReference = findChildReference(childReuseUnit, referenceAsset);
            if (childReference != null)
            {
                fillCoreReuseMap(coreReuseMap, childReuseUnit, childReference, info, true);
            }
        }
    }

    private MDFReuseUnit findChildReference(final MDFReuseUnit childReuseUnit, final MDFReuseUnit referenceAsset)
    {
        MDFReuseUnit childReference = null;
        final Collection<MDFObject> reUsesOfObject = getReuses(childReuseUnit, referenceAsset.mdfGetOutermostPackage());
        for (final MDFObject reuseCandidate : reUsesOfObject)
        {
            // A counterpart must sit directly inside the reference asset and pass sameLrs; the
            // first such candidate wins, and the cast relies on it being a reuse unit.
            if (reuseCandidate.refImmediateComposite() == referenceAsset && sameLrs(childReuseUnit, reuseCandidate))
            {
                childReference = (MDFReuseUnit) reuseCandidate;
                break;
            }
        }
        return childReference;
    }

    private static boolean sameLrs(final MDFObject artifact1, final MDFObject artifact2)
    {
        // Only when the first argument is a container root are the local reuse sequences of the
        // two containers compared, by identity; in every other case the objects count as matching.
        if (artifact1.mdfIsMDFContainerRoot()
                ? artifact2.mdfGetMDFContainer().mdfGetLocalReuseSequence() != artifact1.mdfGetMDFContainer().mdfGetLocalReuseSequence()
                : false)
        {
            return false;
        }
        return true;
    }

    private static void collectTree(final BiMap<MDFObject, MDFObject> coreReuseMap, final MDFReuseUnit reuseUnit,
            final MDFReuseUnit referenceReuseUnit, final MDFObject mdfObject, final MDFObject referenceObject, final ReuseInconsistentInformation info)
    {
        // assure that the map is consistent, i.e. an existing entry for either side has the same
        // counterpart; otherwise report an inconsistency of the core artifacts relation
        final MDFObject existingValue = coreReuseMap.get(mdfObject);
        // Example: X was paired with Y from one core tree and is now reached with Z. The clash is
        // reported, and neither the new pair nor X's children under Z are added.
        if (existingValue != null && !Objects.equals(referenceObject, existingValue))
        {
            info.addInconsistentRelationInformation(ReuseInconsistentInformation.InconsistencyType.ASSET_CORE, reuseUnit, referenceReuseUnit,
                    CORE_ARTEFACTS_RELATION, mdfObject, referenceObject, null);
            return;
        }
        // The inverse check is also needed because HashBiMap.put throws when the value is already
        // bound to a different key.
        final MDFObject existingKey = coreReuseMap.inverse().get(referenceObject);
        if (existingKey != null && !Objects.equals(mdfObject, existingKey))
        {
            info.addInconsistentRelationInformation(ReuseInconsistentInformation.InconsistencyType.ASSET_CORE, reuseUnit, referenceReuseUnit,
                    CORE_ARTEFACTS_RELATION, mdfObject, referenceObject, null);
            return;
        }
        // Stored before descending; reaching the same pair again passes both checks, so it is put
        // again and its children are walked again.
        coreReuseMap.put(mdfObject, referenceObject);
        mdfObject.children().forEach(c -> {
            // Context-sensitive children are left out along with their whole subtrees.
            if (isContextSensitive(c))
            {
                return;
            }
            // A child's counterpart must be a reuse directly contained in the counterpart of its
            // parent.
            final MDFObject reuse = selectReuse(c, referenceObject);
            // like a core artifact without counterpart, a child without one is left out of the map
            if (reuse != null)
            {
                collectTree(coreReuseMap, reuseUnit, referenceReuseUnit, c, reuse, info);
            }
        });
    }

    private static boolean isContextSensitive(final MDFObject c)
    {
        // Context sensitivity is read from the tags on the association end opposite the composite
        // relation that contains the object.
        return c.mdfGetImmediateCompositeRelationInfo().getOppositeRelationInfo().getAssociationEndTags().contains(MDFTag.CONTEXT_SENSITIVE);
    }

    private static MDFObject selectReuse(final MDFObject artifact, final MDFObject parent)
    {
        for (final MDFObject reuse : getReuses(artifact, parent.mdfGetOutermostPackage()))
        {
            if (reuse.refImmediateComposite() == parent && sameLrs(reuse, artifact))
            {
                return reuse;
            }
        }
        return null;
    }

    /**
     * Treats a target as inner exactly when it is a key of the given map and returns the mapped
     * value as its counterpart. The map is held, not copied, so an inverse view stays in step with
     * it.
     */
    private static final class InnerRelationAssetStrategy implements RelationReuseSyncChecker.IInnerRelationStrategy
    {
        private final BiMap<MDFObject, MDFObject> _containedCoreArtifacts;
    
        private InnerRelationAssetStrategy(final BiMap<MDFObject, MDFObject> map)
        {
            _containedCoreArtifacts = map;
        }

        @Override
        public boolean isInnerRelation(final MDFObject newTarget)
        {
            return _containedCoreArtifacts.containsKey(newTarget);
        }

        @Override
        public MDFObject getCorrespondingReuse(final MDFObject newTarget)
        {
            return _containedCoreArtifacts.get(newTarget);
        }

    }
}
