package vi.mdf.nodsl.modeling.util.binarydelta;

import aquintos.deltamodel.IDeltamodelTransformation;
import aquintos.log.Log;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.utilities.Pair;
import aquintos.uuid.ComposedUUIDParser;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jmi.model.AssociationEnd;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.info.model.DeletedMDFObjectProxy;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public class MDFDeltaModelBinaryTransformation implements IDeltamodelTransformation<MDFDeltamodel> {

	private boolean _mergeObjectWhenLockedByUser;
	private RevertEnvironment _revertEnvironment = null;
	private Map<Object, Map<String, Set<Object>>> _lostRelations = new HashMap<Object, Map<String, Set<Object>>>();
	private boolean _saveLostRelation = false;
	
	
	
	private void clearParentOfMovedArtifact(IInternalMDFOutermostPackage mdfOutermost, MDFObject srcArtifact, Pair<String, String> pair) {
		String dstXmiId = pair.getValue1();
		MDFObject dstArtifact = mdfOutermost.getElementByXmiId(dstXmiId);
		if (dstArtifact == null) {
			return;
		}
		
		IMDFModelBridge<Object, Object, Object> bridge = mdfOutermost.getBridge();			
		
		// Acts only when the destination already has a composite other than the source. If the
		// relation is ignored in either direction, the parent is kept.
		if (dstArtifact.refImmediateComposite() != null 	
				&& dstArtifact.refImmediateComposite() != srcArtifact) {
			String compositeAttribute = dstArtifact.mdfGetImmediateCompositeAttribute();
			String oppositeRelationName = bridge.getMetamodelDependantStorage().getOppositeRelationName(dstArtifact.refImmediateComposite(), compositeAttribute);
			String shortOppositeRelationName = bridge.extractMethodName(oppositeRelationName);
			if(srcArtifact!=null
					&& isRelationToBeIgnored(dstXmiId, srcArtifact.getXMIID(), shortOppositeRelationName)){
				return;
			}
			if(srcArtifact!=null
					&& isRelationToBeIgnored(srcArtifact.getXMIID(), dstXmiId, compositeAttribute)){
				return;
			}
			// Recorded before the value is nulled, while it can still be read.
			addLostRelation(dstArtifact, shortOppositeRelationName); 
			dstArtifact.mdfSetValue(shortOppositeRelationName, null);
		}
	}
	
	private void deleteNonExistingRelations(
			ForwardRelationsOfOneSourceObject forwardRelations,
			IMDFModelBridge<?, ?, ?> bridge) {

		String srcObjectId = forwardRelations._srcObjectName;
		MDFObject sourceObject = bridge.getGenericExtend().getElementByXmiId(srcObjectId);
		// A missing source only logs a trace. No relations are removed for it.
		if (sourceObject == null) {
			Log.trace("source-object {0} does not exist. Skipping...",
					srcObjectId);
			return;
		}
		removeDeletedRelations(sourceObject, forwardRelations);
	}
	
	private void mergeNonCompositeRelations(ForwardRelationsOfOneSourceObject forwardRelations, RevertEnvironment environment, IInternalMDFOutermostPackage mdfOutermost) {
		Map<String /** source-object **/, Map<String /** relation-name **/, Map<String /** artifact xmi to update **/, String /** UUID of artifact taht needs update **/ >>> delayedNToNOrderedRelations = new HashMap<String, Map<String,Map<String, String>>>();
		handleRelationsofObject(environment, delayedNToNOrderedRelations, forwardRelations, mdfOutermost, false);
		handleIgnoredRelations(environment, mdfOutermost,	delayedNToNOrderedRelations);
	}

	private void handleIgnoredRelations(RevertEnvironment environment, IInternalMDFOutermostPackage mdfOutermost,
			Map<String, Map<String, Map<String, String>>> ignoredNToNOrderedRelationsCache) {
		// Applies queued relations after all direct ones. Entries with a null UUID are skipped. A
		// target that no longer resolves is filled from the source side by XMI id and UUID. An
		// existing target missing from the source's relation is filled through the opposite role
		// from the target side. Already contained targets are left as they are.
		for (Entry<String, Map<String, Map<String, String>>> entry : ignoredNToNOrderedRelationsCache.entrySet()) {
			String sourceXmi = entry.getKey();
			MDFObject sourceObject = mdfOutermost.getElementByXmiId(sourceXmi);
			for (Entry<String, Map<String, String>> relationToTarget : entry.getValue().entrySet()) {
				for (Entry<String, String> xmiToUUID : relationToTarget.getValue().entrySet()) {
					String uuid = xmiToUUID.getValue();
					if (uuid == null) {
						continue;
					}
					MDFObject targetObject = mdfOutermost.getElementByXmiId(xmiToUUID.getKey());
					if (targetObject == null) {
						fillRelation(environment, relationToTarget.getKey(), false, sourceXmi, xmiToUUID.getKey(),
								xmiToUUID.getValue(), sourceObject, Collections.emptyMap());
						continue;
					}
					if (!containsArtifact(sourceObject, relationToTarget.getKey(), targetObject)) {
						String oppositeRelationName = getOppositeRelationName(sourceObject, relationToTarget.getKey());
						fillRelation(environment, oppositeRelationName, false, xmiToUUID.getKey(), sourceXmi, sourceObject.getUUID(),
								targetObject, Collections.emptyMap());
					}
				}
			}
		}
	}
	
	/**
	 * Collections use contains(). A single value counts only if it is the very same instance.
	 */
	private static boolean containsArtifact(MDFObject source, String relationName, MDFObject targetCandidate) {
		Object value = source.mdfGetValue(relationName);
		if (value instanceof Collection) {
			return ((Collection<?>) value).contains(targetCandidate);
		} else if (value != null && value == targetCandidate) {
			return true;
		}
		return false;
	}
	
	private void handleRelationsofObject(
			RevertEnvironment environment,
			Map<String /** source-object **/, Map<String /** relation-name **/, Map<String /** artifact xmi to update **/, String /** UUID of artifact taht needs update **/ >>> delayedNToNOrderedRelations,
			ForwardRelationsOfOneSourceObject forwardRelations,
			IInternalMDFOutermostPackage mdfOutermost,
			boolean disableCheckForOrderedRelations) {
		
		String srcObjectId = forwardRelations._srcObjectName;
		MDFObject sourceObject = mdfOutermost.getElementByXmiId(srcObjectId);
		// Without the source object, no relation of it can be restored, so this is logged as an
		// error.
		if(sourceObject == null) {
			Log.errorMessage("Object {0} doen not exist in the GUI-cache. Unable to restore associations.", srcObjectId);
			return;
		}
		
		// Both ids pass through findCorrectMIIDIfChanged. When no pair is set, both stay null and
		// no parent reset happens.
		String typeuuidOfRootSrcObject = environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent==null?null:findCorrectMIIDIfChanged(environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent.getValue1());
		String xmiIdOfNewParent = environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent==null?null:findCorrectMIIDIfChanged(environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent.getValue2());
		
		establishNonCompositeSingleRelation(environment, typeuuidOfRootSrcObject, xmiIdOfNewParent, forwardRelations, sourceObject, mdfOutermost);
		establishNonCompositeRelations(environment, forwardRelations.getRelNameToNonCompositeUnOrderedTargetObjects(), sourceObject, delayedNToNOrderedRelations, disableCheckForOrderedRelations);
		establishNonCompositeRelations(environment, forwardRelations.getRelNameToNonCompositeOrderedTargetObjects(), sourceObject, delayedNToNOrderedRelations, disableCheckForOrderedRelations);
	}
	
	private void establishNonCompositeSingleRelation(
			RevertEnvironment environment,
			String typeuuidOfRootSrcObject,
			String xmiIdOfNewParent,
			ForwardRelationsOfOneSourceObject forwardRelations,
			MDFObject sourceObject, MDFOutermostPackage mdfOutermost) {
		for(Entry<String, Pair<String, String>> nonCompositeRelEntry: forwardRelations.getNonCompositeRelNameToSingleTargetObject().entrySet()) {
			String relationName = nonCompositeRelEntry.getKey();
			Pair<String, String> xmiAndUUIDPair = nonCompositeRelEntry.getValue();
			String xmiIdOfRefObj = xmiAndUUIDPair.getValue1();
			String relationTargetObjectUUID = xmiAndUUIDPair.getValue2();
			
			String xmiIdOfTargetObj = xmiIdOfRefObj;
			String uuidOfTargetObj = relationTargetObjectUUID;
			String possibleRelationName = relationName;
			
			//If this is a child object, i.e. Package, class etc and now its new parent is created then the relation should be updated 
			boolean needResetParent = typeuuidOfRootSrcObject!=null && typeuuidOfRootSrcObject.equals(ComposedUUIDParser.parseComposedUUID(sourceObject.getUUID()).getObjectUUID())
					&& isOppositeComposite(mdfOutermost.getBridge(), sourceObject, relationName);
			
			if(needResetParent) {
				xmiIdOfTargetObj = xmiIdOfNewParent;
				// The UUID is dropped so the new parent is found by its XMI id alone.
				uuidOfTargetObj = null;
				MDFObject targetParentObject = mdfOutermost.getElementByXmiId(xmiIdOfTargetObj);
				AssociationEnd associationEnd = findPossibleChildToParentAssociationEnd(sourceObject, targetParentObject);
				possibleRelationName = associationEnd.getName();
			}
			
			fillRelation(environment, possibleRelationName, false, sourceObject.getXMIID(),
					xmiIdOfTargetObj, uuidOfTargetObj, sourceObject, new HashMap<>(0));
		}
	}

	private void establishNonCompositeRelations(
			RevertEnvironment environment,
			Map<String /** relation-name **/, List<Pair<String /** xmi of referenced object **/, String /** UUID of referenced object **/>>> relNameToRelatedObjects,
			MDFObject sourceObject, 
			Map<String /** source-object **/, Map<String /** relation-name **/, Map<String /** artifact xmi to update **/, String /** UUID of artifact taht needs update **/ >>> delayedNToNOrderedRelations,
			boolean disableCheckForOdered) {
		for(Entry<String, List<Pair<String, String>>> nonCompositeRelEntry: relNameToRelatedObjects.entrySet()) {
			String relationName = nonCompositeRelEntry.getKey();
			// For relations ordered on the source side, nothing is set here. The pairs are queued
			// under the source XMI id for handleIgnoredRelations to apply.
			if(!disableCheckForOdered && isToSourceMultipleOrdered(sourceObject, relationName)) {
				//if the relation is ordered then the target will set the source
				List<Pair<String, String>> xmiAndUUIDPairs = nonCompositeRelEntry.getValue();
				for(Pair<String, String> pair: xmiAndUUIDPairs) {
					updateCache(delayedNToNOrderedRelations, sourceObject.getXMIID(), pair.getValue1(), pair.getValue2(), relationName, false);
				}
				continue;
			}

			establishNonCompositeUnorderedRelation(environment, sourceObject, delayedNToNOrderedRelations, disableCheckForOdered, nonCompositeRelEntry, relationName);

		}
	}


	private void establishNonCompositeUnorderedRelation(RevertEnvironment environment, MDFObject sourceObject,
			Map<String, Map<String, Map<String, String>>> delayedNToNOrderedRelations, boolean disableCheckForOdered,
			Entry<String, List<Pair<String, String>>> nonCompositeRelEntry, String relationName) throws AssertionError {
		List<Pair<String, String>> xmiAndUUIDPairs = nonCompositeRelEntry.getValue();

		Collection<?> targetArtifacts = (Collection<?>) sourceObject.mdfGetValue(relationName);

		String srcObjectId = sourceObject.getXMIID();
		// Must run before getMergeMode and clear() because it reads the current targets. It keeps
		// each preserved target's position in the relation.
		Map<MDFObject, Integer> targetArtifactsToPreserve = collectTargetArtifactsToPreserve(srcObjectId, relationName, targetArtifacts);
		List<Pair<String, String>> relationsToAdd = new ArrayList<>();
		Collection<String> relationsToDelete = new HashSet<>();

		RelationMergeMode mergeMode = getMergeMode(sourceObject, relationName, xmiAndUUIDPairs, targetArtifacts,
				relationsToAdd, relationsToDelete);

		// COMPLETE deliberately falls through to ADD_ONLY. The lost targets must be recorded
		// before clear() empties targetArtifacts, and the full new list then replaces the diff in
		// relationsToAdd.
		switch (mergeMode) {
		case COMPLETE:
			// Add all objects from GUI into server objects.
			addLostRelation(sourceObject, relationName, getAllLostRelationTargets(targetArtifacts, targetArtifactsToPreserve.keySet()));			
			targetArtifacts.clear();
			relationsToAdd = xmiAndUUIDPairs;
		case ADD_ONLY:
			// we need to only Add new relations, current in GUI, to current cache
			// in server objects
			break;
		case MERGE:
			// We need to add / remove
			break;
		case SKIP:
			// nothing to add/delete and no need to restore objects
			return;
		default:
			throw new AssertionError();
		}

		handleRelationsToDelete(sourceObject.mdfGetOutermostPackage(), targetArtifacts, relationsToDelete);
		handleRelationsToAdd(environment, sourceObject, delayedNToNOrderedRelations, disableCheckForOdered,
				relationName, targetArtifactsToPreserve, relationsToAdd);

		// Check whether all previously lost references have been restored/exist. Some could have not be restored due to locks and yet not be in the
		// relations to be added, because those are not taken into account (filtered out).
		// Just in case they might have been changed on the server in parallel, there is no harm in checking whether they still have to be restored/exist.
		if (targetArtifactsToPreserve.size() > 0 && mergeMode == RelationMergeMode.COMPLETE) {
			for (MDFObject artifact : targetArtifactsToPreserve.keySet()) {
				fillRelation(environment, relationName, false, srcObjectId,
						artifact.getXMIID(), artifact.getUUID(), sourceObject, new HashMap<>(), false);
			}
			return;
		}
	}

	private void handleRelationsToAdd(RevertEnvironment environment, MDFObject sourceObject,
			Map<String, Map<String, Map<String, String>>> delayedNToNOrderedRelations, boolean disableCheckForOdered,
			String relationName, Map<MDFObject, Integer> targetArtifactsToPreserve,
			List<Pair<String, String>> relationsToAdd) {
		String srcObjectId = sourceObject.getXMIID();
		MDFOutermostPackage mdfOutermost = sourceObject.mdfGetOutermostPackage();
		for (Pair<String, String> pair : relationsToAdd) {
			String xmiIdOfRefObj = pair.getValue1();
			String relationTargetObjectUUID = pair.getValue2();

			String xmiIdOfTargetObj = xmiIdOfRefObj;
			String uuidOfTargetObj = relationTargetObjectUUID;

			if (!disableCheckForOdered && isToTargetMultipeOrdered(sourceObject, relationName)) {
				// if the relation is ordered then the target will set the
				// source for us.
				String oppositeRoleName = getOppositeRelationName(sourceObject, relationName);
				// The opposite side is queued before the lock check below, so targets skipped for
				// locks still get a cache entry.
				updateCache(delayedNToNOrderedRelations, xmiIdOfTargetObj, sourceObject.getXMIID(), sourceObject.getUUID(), oppositeRoleName, true);
			}

			
			MDFObject targetArtifact = mdfOutermost.getElementByXmiId(xmiIdOfTargetObj);
			// With the merge flag set, targets locked or shared-locked by the current user are
			// left out of the additions.
			if (_mergeObjectWhenLockedByUser && targetArtifact != null
					&& (isLockedByCurrentUser(targetArtifact) || isSharedLockedByCurrentUser(targetArtifact)))
				continue;// we need to exclude the object from addition

			fillRelation(environment, relationName, false, srcObjectId, xmiIdOfTargetObj, uuidOfTargetObj, sourceObject,
					targetArtifactsToPreserve);
		}
	}

	/**
	 * Ids are resolved through the outermost package, and each resolved object is removed from
	 * targetArtifacts.
	 */
	private static void handleRelationsToDelete(MDFOutermostPackage mdfOutermost, Collection<?> targetArtifacts, Collection<String> relationsToDelete) {
		for (String xmiId : relationsToDelete) {
			MDFObject elementByXmiId = mdfOutermost.getElementByXmiId(xmiId);
			targetArtifacts.remove(elementByXmiId);
		}
	}

	private RelationMergeMode getMergeMode(MDFObject sourceObject, String relationName,
			List<Pair<String, String>> xmiAndUUIDPairs, Collection<?> targetArtifacts,
			List<Pair<String, String>> relationsToAdd, Collection<String> relationsToDelete) {
		// The order-relevant flag of the relation decides between the positional and the set-based
		// comparison.
		boolean ordered = sourceObject.mdfGetClass().mdfGetRelationInfo(relationName).isRelationOrderedAndIsOrderRelevant();
		RelationMergeMode mergeMode;
		if (ordered) {
			mergeMode = checkForOrderedRelationMerge(
					targetArtifacts, xmiAndUUIDPairs, relationsToAdd);
		}else {
			mergeMode = checkForUnorderedRelationMerge(
					targetArtifacts, xmiAndUUIDPairs, relationsToAdd, relationsToDelete);
		}
		return mergeMode;
	}
	
	/**
	 * Only non-composite relations are recorded, keyed by a proxy of the deleted object and its
	 * name.
	 */
	private void addLostRelations(MDFObject objectToDelete) {
		if (!_saveLostRelation) return;
		for(MDFRelationInfo info : objectToDelete.mdfGetClass().mdfGetRelationInfos()) {
			if(!isRelationFilteredForTrackingOfDeletion(info)) {
				addLostRelation(new DeletedMDFObjectProxy(objectToDelete, objectToDelete.mdfGetName()), info.getName(), objectToDelete.mdfGetValue(info.getName()));
			}
		}
	}
	
	private static boolean isRelationFilteredForTrackingOfDeletion(MDFRelationInfo info) {
		//Composite relations are handled by itself.
		if(info.isToSourceIsComposite() || info.isToTargetIsComposite()) {
			return true;
		}
		return false;
	}
	
	private void addLostRelation(MDFObject source, String name) {
		if (!_saveLostRelation) return;
		addLostRelation(source, name, source.mdfGetValue(name));
	}
	
	
	/**
	 * Does nothing when tracking is off or the target is null or an empty collection. Otherwise it
	 * adds to the set already held for this source and relation name. A new inner map is stored
	 * only together with its first relation.
	 */
	private void addLostRelation(Object source, String name, Object target) {
		if(!_saveLostRelation) return;
		Set<Object> valuesToAdd = getValuesAsList(target);
		if(!valuesToAdd.isEmpty()) {
			Map<String, Set<Object>> relationInfos = _lostRelations.get(source);
			if(relationInfos == null) relationInfos = new HashMap<String, Set<Object>>();
			
			Set<Object> value = relationInfos.get(name);
			if (value == null) {
				relationInfos.put(name, valuesToAdd);
				_lostRelations.put(source, relationInfos);
			} else {
				value.addAll(valuesToAdd);
			}
		}
	}


	private Set<Object> getValuesAsList(Object target) {
		Set<Object> returnSet = new HashSet<Object>();
		if(target instanceof Collection<?>) {
			if(!((Collection<?>)target).isEmpty()) 
				returnSet.addAll((Collection<?>)target);
		} else if(target != null) {
			returnSet.add(target);
		}
		return returnSet;
	}
	
	/**
	 * Returns an empty list when tracking is off. With a preserve set, duplicates are dropped and
	 * preserved targets are excluded. Example: [A,B,A] with {B} gives [A].
	 */
	private List<Object> getAllLostRelationTargets(Collection<?> targets, Collection<?> targetsToPreserve)
	{
		List<Object> lost = new ArrayList<>();
		
		if (!_saveLostRelation) { 
			return lost;
		}
		
		if (targets != null)
		{
			if (targetsToPreserve != null)
			{
				lost.addAll(targets.stream().distinct().filter(target -> !targetsToPreserve.contains(target)).collect(Collectors.toList()));
			}
			else
			{				
				lost.addAll(targets);
			}
		}
		return lost;
	}
	
	/**
	 * Walks both lists in step and compares XMI ids by position. A mismatch gives COMPLETE with
	 * every new pair in addOnly, a longer new list gives ADD_ONLY with only its tail, and a longer
	 * current list gives COMPLETE. Example: current [A,B], new [A,B,C] gives ADD_ONLY with [C];
	 * current [A,B,C], new [A,C] fails at B/C and gives COMPLETE. relationsToDelete is never
	 * filled here, so ordered relations never yield MERGE.
	 */
	private RelationMergeMode checkForOrderedRelationMerge(Collection<?> currentCollection, List<Pair<String, String>> newRelatedObjects, List<Pair<String, String>> addOnly) {
		Iterator<?> currentCollectionIter = currentCollection.iterator();
		for (Iterator<Pair<String, String>> newRelatedObjectsIterator = newRelatedObjects.iterator(); newRelatedObjectsIterator.hasNext()
				|| currentCollectionIter.hasNext(); ) {
			
			//both collections are not empty. Check differences in items 
			if(newRelatedObjectsIterator.hasNext() && currentCollectionIter.hasNext()) {
				Pair<String, String> existingPair = newRelatedObjectsIterator.next();
				MDFObject obj = (MDFObject) currentCollectionIter.next();
				if(!existingPair.getValue1().equals(obj.getXMIID())) {
					addOnly.addAll(newRelatedObjects);
					return RelationMergeMode.COMPLETE;
				}
			}
			
			//current collection is shorter than newRelatedObjects, every other objects should be added.
			else if (newRelatedObjectsIterator.hasNext() && !currentCollectionIter.hasNext()) {
				while (newRelatedObjectsIterator.hasNext()) {
					addOnly.add(newRelatedObjectsIterator.next());
				}
				return RelationMergeMode.ADD_ONLY;
			}
			
			//newRelatedObjects is shorter than current collection. So, current collection needs to restored
			else if(!newRelatedObjectsIterator.hasNext() && currentCollectionIter.hasNext()) {
				addOnly.addAll(newRelatedObjects);
				return RelationMergeMode.COMPLETE;
			}
		}
		//both collections hold the same objects in the same order
		return RelationMergeMode.SKIP;
	}

	/**
	 * Example: current {A,B}, new [B,C] puts C in addOnly and A in relationsToDelete, giving
	 * MERGE. MERGE wins over ADD_ONLY whenever some current target is missing from the new list,
	 * even if nothing was added. Equal sets give SKIP.
	 */
	private RelationMergeMode checkForUnorderedRelationMerge(Collection<?> currentCollection, List<Pair<String, String>> newRelatedObjects, List<Pair<String, String>> addOnly, Collection<String> relationsToDelete) {
		Set<String> xmiidCurrent = new HashSet<>(currentCollection.size());
		RelationMergeMode result = RelationMergeMode.SKIP;
		// copy all xmi id;
		for (Object obj :currentCollection) {
			xmiidCurrent.add(((MDFObject)obj).getXMIID());
		}
		for (Pair<String, String> newRelated : newRelatedObjects) {
			String xmiid = newRelated.getValue1();
			if (!xmiidCurrent.remove(xmiid)) {
				// not present i.e. needs to be added in current artifacts
				addOnly.add(newRelated);
				result = RelationMergeMode.ADD_ONLY;
			}
		}
		// now the current artifact has all those objects not present in
		// newRelatedObjects. we need to delete them post add
		if (!xmiidCurrent.isEmpty()) {
			relationsToDelete.addAll(xmiidCurrent);
			result = RelationMergeMode.MERGE;
		}
		return result;
	}
	
	private static String getOppositeRelationName(MDFObject sourceObject, String relationName) {
		return sourceObject.mdfGetClass().mdfGetRelationInfo(relationName).getOppositeRoleName();
	}
	

	/**
	 * The index counts every target, not just preserved ones. Example: [A,B,C] with only B locked
	 * gives {B=1}.
	 */
	private Map<MDFObject, Integer> collectTargetArtifactsToPreserve(String sourceXmi, String relation, Collection<?> targetArtifact) {
		Map<MDFObject, Integer> targetArtifactsToPreserve = new LinkedHashMap<MDFObject, Integer>();
		
		int index = 0;
		for(Object object:targetArtifact) {
			MDFObject artifact = (MDFObject) object;
			if((_mergeObjectWhenLockedByUser 
					&& (artifact.refIsNewObject() 
							|| isLockedByCurrentUser(artifact) 
							|| isSharedLockedByCurrentUser(artifact))) 
					|| isRelationToBeIgnored(sourceXmi, artifact.getXMIID(), relation)) {
				//if the object is new or locked by current user then remove it from restoration
				targetArtifactsToPreserve.put(artifact, index);
			}
			index++;
		}
		return targetArtifactsToPreserve;
	}

	private boolean isRelationToBeIgnored(String sourceXmi, String targetXmi, String relationName) {
		// Requires _revertEnvironment to be set, because the field starts out null.
		Map<String /*xmi*/, Collection<String>> relationsToBeIgnored = _revertEnvironment._relationsToBeIgnored.get(sourceXmi);
		if(relationsToBeIgnored != null && relationsToBeIgnored.containsKey(targetXmi) && relationsToBeIgnored.get(targetXmi).contains(relationName)) {
			return true;
		}
		return false;
	}

	
	private static boolean isLockedByCurrentUser(MDFObject artifact) {
		return artifact.mdfGetOutermostPackage().getDB().isLockedByCurrentUser(artifact.getXMIID());
	}

	private static boolean isSharedLockedByCurrentUser(MDFObject artifact) {
		return artifact.mdfGetOutermostPackage().getDB().isLockedByCurrentUser(artifact.getXMIID());
	}
	
	
	enum RelationMergeMode {
		COMPLETE, 
		MERGE, 
		ADD_ONLY, 
		SKIP
	}
}
