package vi.mdf.nodsl.modeling.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFObjectWrapper;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * This class is used to collect and calculate the effective changes on relations.
 * Use the method <code>createChange</code> to add changes to the relation container. The method
 * <code>getEffectiveChanges</code> calculates the effective changes per artifact.
 */
public class RelationChangeContainer
{
    public static enum ChangeType
    {
        ADD,
        REMOVE,
        UNKNOWN
    }

    /**
     * Key: Artifact that was changed.<br>
     * Value: List of Changes that are contained for the artifact.
     */
    private final Map<MDFObjectWrapper, List<ChangedRelation>> _changes = new HashMap<>();

    /**
     * Relations accepted by this filter are dropped when createChange is called and are never
     * recorded.
     */
    private final Predicate<MDFRelationInfo> _ignoreFilter;

    public RelationChangeContainer()
    {
        // The default filter records every relation.
        this(r -> false);
    }

    public RelationChangeContainer(Predicate<MDFRelationInfo> ignoreFilter)
    {
        _ignoreFilter = Objects.requireNonNull(ignoreFilter);
    }

    public void createChange(MDFObject src, MDFRelationInfo relationInfo, MDFObject target, ChangeType type)
    {
        createChange(src.wrap(), relationInfo, type, target.wrap());
    }

    private void createChange(MDFObjectWrapper src, MDFRelationInfo relationInfo, ChangeType type,
        MDFObjectWrapper target)
    {
        if (_ignoreFilter.test(relationInfo))
        {
            return;
        }
        ChangedRelation change = new ChangedRelation(src, relationInfo, type, target);
        // Changes are grouped by source wrapper in call order, and duplicates are kept.
        _changes.computeIfAbsent(change.getSource(), s -> new ArrayList<>()).add(change);
    }

    /**
     * Read-only view backed by the live map. The lists inside it are not wrapped.
     */
    public Map<MDFObjectWrapper, List<ChangedRelation>> getChanges()
    {
        return Collections.unmodifiableMap(_changes);
    }

    /**
     * First nets out changes per wrapper, then merges pairs of wrappers that share a UUID.
     */
    public Map<MDFObjectWrapper, List<ChangedRelation>> getEffectiveChanges()
    {
        Map<MDFObjectWrapper, List<ChangedRelation>> allEffectiveChanges = new HashMap<>();
        Map<String, List<MDFObjectWrapper>> mergeCandidates = new HashMap<>();

        calculateEffectiveChangeRelations(allEffectiveChanges, mergeCandidates);

        mergeTypeChangedWrapperEntries(allEffectiveChanges, mergeCandidates);

        return Collections.unmodifiableMap(allEffectiveChanges);
    }

    private void calculateEffectiveChangeRelations(Map<MDFObjectWrapper, List<ChangedRelation>> allEffectiveChanges,
                                                   Map<String, List<MDFObjectWrapper>> mergeCandidates)
    {
        for (Entry<MDFObjectWrapper, List<ChangedRelation>> e : _changes.entrySet())
        {
            MDFObjectWrapper srcWrapper = e.getKey();
            List<ChangedRelation> effectiveArtifactChanges = calculateEffectiveChanges(e.getValue());

            if (!effectiveArtifactChanges.isEmpty())
            {
                allEffectiveChanges.put(srcWrapper, effectiveArtifactChanges);
            }
            // Every wrapper becomes a merge candidate, even one whose net change list is empty.
            mergeCandidates.computeIfAbsent(srcWrapper.getUuid(), k -> new ArrayList<>(1)).add(srcWrapper);
        }
    }

    /**
     * Merges the entries in allEffectiveChanges where exactly two wrappers refer to the same uuid.
     * <p>
     * The changes of a wrapper whose artifact was removed are moved to the surviving wrapper and the
     * entry of the removed wrapper is dropped. If the recalculated effective change list of the surviving
     * wrapper is empty, its entry is removed from allEffectiveChanges.
     */
    private void mergeTypeChangedWrapperEntries(Map<MDFObjectWrapper, List<ChangedRelation>> allEffectiveChanges,
                                                Map<String, List<MDFObjectWrapper>> mergeCandidates)
    {
        for (List<MDFObjectWrapper> wrappers : mergeCandidates.values())
        {
            // Only exact pairs are merged. A single wrapper, or three or more wrappers for one
            // UUID, keep separate entries.
            if (wrappers.size() != 2)
            {
                continue;
            }

            // TODO: How can we decide which wrapper survives?
            MDFObjectWrapper typeChangeResultArtifactWrapperSurvivor =
                (wrappers.get(0).getArtifact().mdfIsRemoved()) ? wrappers.get(1) : wrappers.get(0);

            // the collection where the effective changes from other wrappers will be added
            List<ChangedRelation> changedRelationsOfTypeChangeResultArtifact =
                allEffectiveChanges.getOrDefault(typeChangeResultArtifactWrapperSurvivor, new ArrayList<>());

            // The survivor is wrappers.get(0) unless its artifact is removed, in which case it is
            // wrappers.get(1). The list taken with getOrDefault may be the survivor's stored list,
            // so addAll changes it in place before it is replaced or removed below.
            for (MDFObjectWrapper revisionWrapper : wrappers) {
                if (revisionWrapper.getArtifact().mdfIsRemoved())
                {
                    List<ChangedRelation> removedWrapperChanges = allEffectiveChanges.get(revisionWrapper);
                    if (removedWrapperChanges != null)
                    {
                        changedRelationsOfTypeChangeResultArtifact.addAll(removedWrapperChanges);
                    }

                    // The removed wrapper's entry is dropped, even when it had no effective
                    // changes.
                    allEffectiveChanges.remove(revisionWrapper);
                }
            }

            // recalculate the effective change because e.g. adding/removing the same relation is only valid now
            List<ChangedRelation> effectiveChanges = calculateEffectiveChanges(changedRelationsOfTypeChangeResultArtifact);
            // An empty net result also deletes any entry the survivor had before the merge.
            if (effectiveChanges.isEmpty())
            {
                allEffectiveChanges.remove(typeChangeResultArtifactWrapperSurvivor);
            }
            else
            {
                allEffectiveChanges.put(typeChangeResultArtifactWrapperSurvivor, effectiveChanges);
            }
        }
    }

    /**
     * Groups changes by their neutral representation and folds each group into one
     * CompoundChangedRelation. Groups whose typed result is empty are left out. Result order
     * follows the HashMap, not the input order.
     */
    private List<ChangedRelation> calculateEffectiveChanges(List<ChangedRelation> changedRelations)
    {
        Map<ChangedRelation, CompoundChangedRelation> effectiveChangeCalculation = new HashMap<>();

        for (final ChangedRelation r : changedRelations)
        {
            ChangedRelation neutralRepresentation = r.getNeutralRepresentation();

            effectiveChangeCalculation
                .compute(neutralRepresentation, (k, v) ->
                {
                    if (v == null)
                    {
                        return new CompoundChangedRelation();
                    }
                    return v;
                }).combineWith(r);
        }

        // Optionals are flattened so that groups without a typed relation disappear.
        return effectiveChangeCalculation.values().stream()
            .map(CompoundChangedRelation::getTypedRelation)
            .flatMap(opt -> opt.isPresent() ? Stream.of(opt.get()) : Stream.empty())
            .collect(Collectors.toList());
    }
}
