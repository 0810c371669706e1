/*
 * Finds which other reuse units a replace would affect by pairing each target-model object with
 * the temp-model object that has the same XMI id. The constructor captures the target unit's
 * hierarchy with parents, both outermost packages and the XMI ids of everything the delivered unit
 * carries, and these stay fixed for the checker's lifetime. getVersionConflictedReuseUnits
 * compares cached version ids. getRelationConflictedReuseUnits walks the temp subtree and sends
 * each non-composite relation to a to-one or to-many comparison. Those comparisons either record
 * conflicted-artifact to foreign-reuse-unit pairs or write the old relation value back into the
 * temp model, so relation checks can modify the temp model.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.utilities.collections.MultiValueSetMap;
import aquintos.utilities.streams.Streams;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitUtility;
import vi.mdf.nodsl.modeling.util.reuseunit.TopMostReuseUnitWithPredecessorFinder;

public class ReuseUnitReplaceArtifactConflictChecker
{
	/**
	 * Caches per reuse unit whether the finder reports no context-defining unit for it, so each
	 * unit is resolved at most once per checker instance.
	 */
	private final Map<MDFReuseUnit, Boolean> LOCAL_REUSEUNIT_CACHE = new HashMap<>();
	private final Set<MDFReuseUnit> _targetReuseUnitHierarchyWithParents;
	/**
	 * Memoizes version ids by object identity key; the same map serves both temp and target
	 * objects.
	 */
	private final Map<MDFObject, String> _versionIdByObject = new HashMap<>();
	private final IInternalMDFOutermostPackage _targetOutermost;
	private final IInternalMDFOutermostPackage _tempOutermost;
	/**
	 * XMI ids of the delivered unit's core, boundary and their subtrees, used to tell whether a
	 * relation end (or any ancestor) comes with the delivery.
	 */
	private Set<String> _tempReuseUnitArtifactsXmiIds;
	private final TopMostReuseUnitWithPredecessorFinder _reuseUnitFinder = new TopMostReuseUnitWithPredecessorFinder();

	public ReuseUnitReplaceArtifactConflictChecker(MDFReuseUnit tempReuseUnit, MDFReuseUnit targetReuseUnit)
	{
		// Units in this set are never reported as conflicts, because every foreign-unit lookup
		// subtracts it.
		_targetReuseUnitHierarchyWithParents = MDFReuseUnitUtility.getCompleteReuseUnitHierarchyIncludingParentsWithPropagated(targetReuseUnit);
		_targetOutermost = (IInternalMDFOutermostPackage) targetReuseUnit.mdfGetOutermostPackage();
		_tempOutermost = (IInternalMDFOutermostPackage) tempReuseUnit.mdfGetOutermostPackage();
		// Ids rather than objects are kept because temp and target objects are distinct instances
		// matched only by XMI id.
		Set<MDFObject> coreAndBoundaryIncludingSubtrees = MDFReuseUnitUtility.fetchCompleteCoreAndBoundaryIncludingSubtrees(tempReuseUnit);
		this._tempReuseUnitArtifactsXmiIds = coreAndBoundaryIncludingSubtrees.stream().map(MDFObject::mdfGetXMIID).collect(Collectors.toSet());
	}

	/**
	 * Returns the reuse units outside the target hierarchy containing the given artifact, if its version differs from
	 * the version of the corresponding temp artifact.
	 */
	public Set<MDFReuseUnit> getVersionConflictedReuseUnits(MDFObject targetArtifactCandidate)
	{
		// An artifact with no temp counterpart of the same XMI id is not checked and yields an
		// empty set.
		MDFObject replaceArtifactCandidate = getTempArtifact(targetArtifactCandidate);
		if(replaceArtifactCandidate != null)
		{
			String versionId1 = getVersionId(replaceArtifactCandidate);
			String versionId2 = getVersionId(targetArtifactCandidate);

			// Versions are compared by string equality, so a conflict arises for any difference,
			// not only for a newer temp version.
			if(!versionId1.equals(versionId2))
			{
				Set<MDFReuseUnit> reuseUnits = MDFReuseUnitUtility.getAllReuseUnitsWhichContainArtifact(targetArtifactCandidate);
				// Strips the target hierarchy so only units outside the one being replaced are
				// reported as version conflicts.
				reuseUnits.removeAll(_targetReuseUnitHierarchyWithParents);
				return reuseUnits;
			}
		}

		return Collections.emptySet();
	}

	/**
	 * If there is a relation conflict, e.g. the target artifact had a relation to a residing reuse unit,
	 * but the relation is (in PL) removed since the relation end in replacing reuse unit was deleted,
	 * the returned map will be filled with these conflicts (conflicted artifact -> foreign reuse units).
	 */
	public MultiValueSetMap<MDFObject, MDFReuseUnit> getRelationConflictedReuseUnits(MDFObject targetArtifactCandidate)
	{
		// Keys may be the top-level candidate or a relation-end artifact, depending on relation
		// multiplicity; values are deduplicated per key.
		MultiValueSetMap<MDFObject, MDFReuseUnit> result = new MultiValueSetMap<>();
		MDFObject replaceArtifactCandidate = getTempArtifact(targetArtifactCandidate);
		if(replaceArtifactCandidate != null)
		{
			// The temp subtree is walked, so objects newly added by the delivery are visited but
			// skipped when no target object shares their XMI id.
			replaceArtifactCandidate.subtree().forEach((replaceCandidate)->
			{
				MDFObject targetCandidate = getTargetArtifact(replaceCandidate);
				// The type check skips pairs whose target object is not an instance of the temp
				// object's interface, so relation values are only read for matching types.
				if(targetCandidate != null && replaceCandidate.mdfGetInterfaceClass().isInstance(targetCandidate))
				{
					// Relation infos come from the temp object's class, so relations that exist
					// only on the target class are not compared.
					MDFRelationInfo[] mdfGetRelationInfos = replaceCandidate.mdfGetClass().mdfGetRelationInfos();
					for(MDFRelationInfo relationInfo : mdfGetRelationInfos)
					{
						handleRelationInformation(relationInfo, targetArtifactCandidate, result, targetCandidate, replaceCandidate);
					}
				}
			});
		}
		return result;
	}

	private void handleRelationInformation(MDFRelationInfo relationInfo,
			MDFObject targetArtifactCandidate,
			MultiValueSetMap<MDFObject, MDFReuseUnit> result,
			MDFObject targetCandidate,
			MDFObject replaceCandidate)
	{
		// Composite (containment) relations are ignored; only cross-references between artifacts
		// can tie in foreign reuse units.
		if(! isCompositeRelation(relationInfo))
		{
			// To-one means the target end is not multiple; the source-end multiplicity only
			// matters later when choosing the conflict key.
			if(isToOneRelation(relationInfo))
			{
				compareChildArtefactToOneRelationConflict(targetArtifactCandidate, result, targetCandidate, replaceCandidate, relationInfo);
			}
			else
			{
				compareOrFixChildArtefactToNRelationConflict(targetArtifactCandidate, result, targetCandidate, replaceCandidate, relationInfo);
			}
		}
	}

	private static boolean isCompositeRelation(MDFRelationInfo relationInfo)
	{
		// Either direction being composite excludes the relation.
		return relationInfo.isToSourceIsComposite() || relationInfo.isToTargetIsComposite();
	}

	private MDFObject getTargetArtifact(MDFObject replaceCandidate)
	{
		String replaceXmiid = replaceCandidate.mdfGetXMIID();
		// Lookup is by XMI id in the target outermost package and returns null when the target
		// model has no such element.
		MDFObject targetCandidate = _targetOutermost.getElementByXmiId(replaceXmiid);
		return targetCandidate;
	}

	private MDFObject getTempArtifact(MDFObject targetCandidate)
	{
		String tempXmiid = targetCandidate.mdfGetXMIID();
		MDFObject tempCandidate = _tempOutermost.getElementByXmiId(tempXmiid);
		return tempCandidate;
	}

	/**
	 * If there is a relation conflict, e.g. the target artifact had a relation to a residing reuse unit,
	 * but the relation is (in PL) removed since the relation end in replacing reuse unit was nulled,
	 * the given map will be filled with these conflicts (conflicted artifact -> foreign reuse units).
	 * Otherwise the relation is reset in the temp to the target.
	 *
	 * If the relation was added from delivery, relations for the new object are collected.
	 */
	private void compareChildArtefactToOneRelationConflict(MDFObject reuseUnitArtifactCandidate, MultiValueSetMap<MDFObject, MDFReuseUnit> result, MDFObject childTargetPL, MDFObject childInTempPL, MDFRelationInfo relationInfo)
	{
		// The relation is read by name on both sides, and the two values are treated as MDFObject
		// below.
		Object newValue = childInTempPL.mdfGetValue(relationInfo.getName());
		Object oldValue = childTargetPL.mdfGetValue(relationInfo.getName());

		// Nothing to do when the relation is empty in both models.
		if(oldValue != null || newValue != null)
		{
			MDFObject newArtefactAtRelationEnd = (MDFObject) newValue;
			MDFObject oldArtefactAtRelationEnd = (MDFObject) oldValue;
			// Identical XMI ids at both ends mean the relation is unchanged; a null on either side
			// always counts as a change.
			if(! willSourceReplaceTarget(newArtefactAtRelationEnd, oldArtefactAtRelationEnd))
			{
				// Covers both the removed case (new null) and the retargeted case (new non-null
				// with a different id).
				if(oldArtefactAtRelationEnd != null)
				{
					collectOrFixRemovedToOneRelationConflict(reuseUnitArtifactCandidate, result, childInTempPL, relationInfo, newArtefactAtRelationEnd, oldArtefactAtRelationEnd);
				}
				// Pure addition: a conflict is only possible if the new end already exists in the
				// target model.
				if(oldArtefactAtRelationEnd == null && newArtefactAtRelationEnd != null)
				{
					MDFObject targetModelArtifact = getTargetArtifact(newArtefactAtRelationEnd);
					if(targetModelArtifact != null)
					{
						collectConflictedReuseUnitsForAddedRelation(result, reuseUnitArtifactCandidate, relationInfo, targetModelArtifact);
					}
				}
			}
		}
	}

	private void collectOrFixRemovedToOneRelationConflict(MDFObject reuseUnitArtifactCandidate, MultiValueSetMap<MDFObject, MDFReuseUnit> result, MDFObject childInTempPL, MDFRelationInfo relationInfo, MDFObject newArtefactAtRelationEnd,
			MDFObject oldArtefactAtRelationEnd)
	{
		// Foreign assets are reuse units sharing both the candidate and the old end, minus the
		// target hierarchy; none means no conflict.
		Collection<MDFReuseUnit> assetsToUnintegrate = findForeignAssetsContainingArtifacts(reuseUnitArtifactCandidate, oldArtefactAtRelationEnd);
		if(!assetsToUnintegrate.isEmpty())
		{
			// A retargeted relation, an old end that comes with the delivery, or shared units that
			// are all local make it a real conflict; otherwise the old value is restored.
			if(newArtefactAtRelationEnd != null || isEffectivlyContainedInReuseUnit(oldArtefactAtRelationEnd) || !containsProtectingReuseUnit(assetsToUnintegrate))
			{
				for(MDFReuseUnit reuseUnit : assetsToUnintegrate)
				{
					result.put(reuseUnitArtifactCandidate, reuseUnit);
				}
			}
			else // no conflict
			{
				// reset artifact in temp to target since it was not overwritten
				MDFObject tempArtifact = getTempArtifactOrFlatObjectClone(oldArtefactAtRelationEnd);
				// Overwrites the temp relation, so the delivered null is replaced by the old end's
				// temp equivalent.
				childInTempPL.mdfSetValue(relationInfo.getName(), tempArtifact);
			}
		}
	}

	/**
	 * Returns true if an object (or its parent or parent's parent etc.) is contained in the delivery.
	 */
	private boolean isEffectivlyContainedInReuseUnit(MDFObject objectToCheck)
	{
		// Walks from the object up through its ancestors; true as soon as one XMI id is in the
		// delivered set.
		return objectToCheck.pathToRoot().anyMatch((current) -> _tempReuseUnitArtifactsXmiIds.contains(current.mdfGetXMIID()));
	}

	private void compareOrFixChildArtefactToNRelationConflict(MDFObject reuseUnitArtifactCandidate, MultiValueSetMap<MDFObject, MDFReuseUnit> result, MDFObject childTargetPL, MDFObject childInTempPL, MDFRelationInfo relationInfo)
	{
		Collection<Object> tempValues = (Collection<Object>) childInTempPL.mdfGetValue(relationInfo.getName());
		Collection<Object> targetValues = (Collection<Object>) childTargetPL.mdfGetValue(relationInfo.getName());

		// A null collection on either side skips the relation entirely.
		if((targetValues != null) && (tempValues != null))
		{
			// Added values are collected first, before the removal step may append restored
			// objects to tempValues; restored objects share XMI ids with target values and so
			// would not count as added anyway.
			collectAddedRelationsConflicts(result, reuseUnitArtifactCandidate, tempValues, targetValues, relationInfo);
			collectOrFixRemovedRelationsConflicts(result, reuseUnitArtifactCandidate, tempValues, targetValues, relationInfo);
		}
	}

	private void collectOrFixRemovedRelationsConflicts(MultiValueSetMap<MDFObject, MDFReuseUnit> result, MDFObject reuseUnitArtifactCandidate, Collection<Object> tempValues, Collection<Object> targetValues, MDFRelationInfo relationInfo)
	{
		// a removed object in replace is noted as conflict
		Set<String> newValuesXmiIds = Streams.filterCast(tempValues, MDFObject.class).map(MDFObject::mdfGetXMIID).collect(Collectors.toSet());
		// Only MDFObject entries are compared; other values in the collection are ignored.
		for(Object oldValue : targetValues)
		{
			if(oldValue instanceof MDFObject)
			{
				MDFObject oldObject = (MDFObject) oldValue;
				// Old values still present by XMI id in the temp collection are unchanged and
				// skipped.
				if(!newValuesXmiIds.contains(oldObject.mdfGetXMIID()))
				{
					checkAndFixRemovedRelationConflict(result, reuseUnitArtifactCandidate, tempValues, oldObject, relationInfo);
				}
			}
		}
	}

	private void checkAndFixRemovedRelationConflict(MultiValueSetMap<MDFObject, MDFReuseUnit> result, MDFObject reuseUnitArtifactCandidate, Collection<Object> tempValues, MDFObject oldObject, MDFRelationInfo relationInfo)
	{
		// Same rule as the to-one removal, but without the retargeting case, since a missing
		// element is simply removed.
		Collection<MDFReuseUnit> assetsToUnintegrate = findForeignAssetsContainingArtifacts(reuseUnitArtifactCandidate, oldObject);
		if(!assetsToUnintegrate.isEmpty())
		{
			if(isEffectivlyContainedInReuseUnit(oldObject) || !containsProtectingReuseUnit(assetsToUnintegrate))
			{
				// collect
				for(MDFReuseUnit reuseUnit : assetsToUnintegrate)
				{
					MDFObject artifactToUnintegrate = reuseUnitArtifactCandidate;
					// When the source end is single, the conflict is keyed by the removed end
					// object; otherwise by the top-level candidate.
					if(! relationInfo.isToSourceMultiple())
					{
						artifactToUnintegrate = oldObject;
					}
					result.put(artifactToUnintegrate, reuseUnit);
				}
			}
			else
			{
				// reset to target since this value has not been changed/removed
				MDFObject tempArtifact = getTempArtifactOrFlatObjectClone(oldObject);
				// Appends the old value back so the temp collection keeps it after the replace.
				tempValues.add(tempArtifact);
			}
		}
	}

	private MDFObject getTempArtifactOrFlatObjectClone(MDFObject oldObject)
	{
		// An existing temp object with the same XMI id is reused so no duplicate is created.
		MDFObject tempArtifact = getTempArtifact(oldObject);
		if(tempArtifact == null)
		{
			// Without a temp counterpart, a flat copy of the old object is created in the temp
			// outermost package.
			tempArtifact = ReuseUnitReplaceUtility.createFlatObjectInOutermost(oldObject, _tempOutermost);
		}
		return tempArtifact;
	}

	private void collectAddedRelationsConflicts(MultiValueSetMap<MDFObject, MDFReuseUnit> result, MDFObject reuseUnitArtifactCandidate, Collection<Object> tempValues, Collection<Object> targetValues, MDFRelationInfo relationInfo)
	{
		// a new object in replace is noted as conflict
		Set<String> oldValuesXmiIDs = Streams.filterCast(targetValues, MDFObject.class).map(MDFObject::mdfGetXMIID).collect(Collectors.toSet());
		// Mirrors the removal scan: temp values whose XMI id is absent among target values count
		// as added.
		for(Object newValue : tempValues)
		{
			if(newValue instanceof MDFObject)
			{
				MDFObject newObject = (MDFObject) newValue;
				if(!oldValuesXmiIDs.contains(newObject.mdfGetXMIID()))
				{
					// New objects that exist only in the delivery cannot share foreign units with
					// the target model and are skipped.
					MDFObject targetModelArtifact = getTargetArtifact(newObject);
					if(targetModelArtifact != null)
					{
						collectConflictedReuseUnitsForAddedRelation(result, reuseUnitArtifactCandidate, relationInfo, targetModelArtifact);
					}
				}
			}
		}
	}

	private void collectConflictedReuseUnitsForAddedRelation(MultiValueSetMap<MDFObject, MDFReuseUnit> result, MDFObject reuseUnitArtifactCandidate, MDFRelationInfo relationInfo, MDFObject targetModelArtifact)
	{
		// Foreign units are those sharing the candidate and the target-side end object, minus the
		// target hierarchy.
		Collection<MDFReuseUnit> assetsToUnintegrate = findForeignAssetsContainingArtifacts(reuseUnitArtifactCandidate, targetModelArtifact);
		for(MDFReuseUnit reuseUnit : assetsToUnintegrate)
		{
			// only collect conflicts for to-one or case of relation changes to-many <-> to-one
			if(! relationInfo.isToTargetMultiple() || relationInfo.isToSourceMultiple())
			{
				// Example: target end multiple and source end single records only the end object,
				// both multiple records only the candidate, both single records both.
				result.put(reuseUnitArtifactCandidate, reuseUnit);
			}
			// A single source end means the end object can hold only this one back-reference, so
			// it is recorded too.
			if(! relationInfo.isToSourceMultiple())
			{
				result.put(targetModelArtifact, reuseUnit);
			}
		}
	}

	private Collection<MDFReuseUnit> findForeignAssetsContainingArtifacts(MDFObject reuseUnitArtifactCandidate, MDFObject oldArtefactAtRelationEnd)
	{
		Collection<MDFReuseUnit> sharedReuseUnits = MDFReuseUnitUtility.findSharedReuseUnits(reuseUnitArtifactCandidate, oldArtefactAtRelationEnd);
		// The target hierarchy is subtracted so the unit being replaced and its parents never
		// count as foreign.
		sharedReuseUnits.removeAll(_targetReuseUnitHierarchyWithParents);
		return sharedReuseUnits;
	}

	private boolean willSourceReplaceTarget(MDFObject source, MDFObject target)
	{
		boolean result;
		// A null on either side counts as a change, so two nulls also return false, though callers
		// skip that case earlier.
		if(source == null || target == null)
		{
			result = false;
		}
		else
		{
			String sourceId = source.mdfGetXMIID();
			String targetId = target.mdfGetXMIID();
			// Example: ids "a" and "a" return true, so the to-one relation is treated as
			// unchanged.
			result = Objects.equals(sourceId, targetId);
		}
		return result;
	}

	private String getVersionId(MDFObject object)
	{
		// Computed once per object and reused on later calls.
		return _versionIdByObject.computeIfAbsent(object, MDFObject::mdfGetVersionID);
	}

    private static boolean isToOneRelation(MDFRelationInfo relationInfo)
    {
        // Only the target-end multiplicity decides between the to-one and to-many paths.
        return !relationInfo.isToTargetMultiple();
    }

    private boolean containsProtectingReuseUnit(Collection<MDFReuseUnit> reuseUnits)
    {
		for(MDFReuseUnit reuseUnit : reuseUnits)
		{
			// One non-local unit is enough to return true; an empty collection returns false.
			if(!isLocalReuseUnit(reuseUnit))
			{
				return true;
			}
		}
		return false;
    }

	private boolean isLocalReuseUnit(MDFReuseUnit reuseUnit)
	{
		// A unit counts as local when the finder, forcing the predecessor, returns no
		// context-defining reuse unit for it.
		return LOCAL_REUSEUNIT_CACHE.computeIfAbsent(reuseUnit, ru->_reuseUnitFinder.getContextDefiningReuseUnitForcePredecessor(ru)==null);
	}
}
