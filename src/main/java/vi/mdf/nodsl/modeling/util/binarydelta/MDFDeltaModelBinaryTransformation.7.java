package vi.mdf.nodsl.modeling.util.binarydelta;

import aquintos.deltamodel.IDeltamodelTransformation;
import aquintos.deltamodel.io.IBinaryReader;
import aquintos.deltamodel.io.UUIDToXMIID;
import aquintos.log.Log;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mdf.modification.ModifiableState;
import aquintos.utilities.Pair;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFObjectWrapper;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFRelationInfo;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.binarydelta.replace.ReplacedArtifacts;

public class MDFDeltaModelBinaryTransformation implements IDeltamodelTransformation<MDFDeltamodel> {

    private final Set<MDFObject> _artifactsReplaced = new HashSet<MDFObject>();
    private final Set<MDFObject> _artifactsReplacedNew = new HashSet<MDFObject>();
    private boolean _dynamicLoadActive = false;
    private Map<String, String> _bmwXMIID2NewXMIID;
    private ReplacedArtifacts _replacedArtifacts = new ReplacedArtifacts();
    private boolean _isGeneratingNewXMIIDs = false;

    private HashSet<String> _xmiidsOfNoReadAccessObjects;
    private boolean _mergeObjectWhenLockedByUser;
    private boolean _logRevert;
    private Map<String, String> _currentMapOld2NewXMIID = new HashMap<String, String>();

    enum RelationMergeMode {
        COMPLETE,
        MERGE,
        ADD_ONLY,
        SKIP
    }

    /**
     * Records ordered N-to-N relations that were not applied, as target XMI ID, then relation
     * name, then source XMI ID mapped to source UUID. Nothing is recorded for an object the
     * replaced artifacts list as changed or added. Only calls from the non-ordered end create
     * maps. Calls from the ordered end only toggle entries that already exist. For example, source
     * S reported twice for target T and relation r leaves no entry for S.
     */
    private void updateCache(Map<String, Map<String, Map<String, String>>> ignoredNToNOrderedRelationsCache,
            String xmiIdOfTargetObj, String xmiIdOfSourceObj, String uuidOfSourceObject, String relationName,
            boolean calledFromOrderedEndPoint) {
        // Which object is checked depends on the caller: the target when called from the ordered
        // end, the source otherwise.
        if ((calledFromOrderedEndPoint && _replacedArtifacts.containsChangedOrAddedObject(xmiIdOfTargetObj))
                || (!calledFromOrderedEndPoint && _replacedArtifacts.containsChangedOrAddedObject(xmiIdOfSourceObj))) {
            return;
        }
        Map<String, Map<String, String>> targetMap = ignoredNToNOrderedRelationsCache.get(xmiIdOfTargetObj);
        if (targetMap == null) {
            if (calledFromOrderedEndPoint) {
                return;
            }
            targetMap = new HashMap<String, Map<String, String>>();
            ignoredNToNOrderedRelationsCache.put(xmiIdOfTargetObj, targetMap);
        }
        Map<String, String> relationMap = targetMap.get(relationName);
        if (relationMap == null) {
            if (calledFromOrderedEndPoint) {
                return;
            }
            relationMap = new HashMap<String, String>();
            targetMap.put(relationName, relationMap);
        }
        // toggle the entry: a second occurrence cancels the first one
        if (relationMap.containsKey(xmiIdOfSourceObj)) {
            relationMap.remove(xmiIdOfSourceObj);
        } else {
            relationMap.put(xmiIdOfSourceObj, uuidOfSourceObject);
        }
    }

    /**
     * True only for an N-to-N relation whose own end is ordered with relevant order.
     */
    private static boolean isToTargetMultipeOrdered(MDFObject source, String roleName) {
        MDFRelationInfo relationInfo = source.mdfGetClass().mdfGetRelationInfo(roleName);
        if (relationInfo.isToTargetMultiple() && relationInfo.isToSourceMultiple() && relationInfo.isRelationOrderedAndIsOrderRelevant()) {
            return true;
        }
        return false;
    }

    /**
     * True when the opposite end is multiple and ordered with relevant order; the forward end's
     * multiplicity is not checked.
     */
    private static boolean isToSourceMultipleOrdered(MDFObject source, String roleName) {
        MDFRelationInfo relationInfo = source.mdfGetClass().mdfGetRelationInfo(roleName);
        if (relationInfo.isToSourceMultiple() && relationInfo.isOppositeRelationOrderedAndIsOrderRelevant()) {
            return true;
        }
        return false;
    }

    /**
     * The bridge key is the class name and role joined by a dot, so class A with role r gives
     * "A.r".
     */
    private static boolean isOppositeComposite(IMDFModelBridge<?, ?, ?> modelBridge, MDFObject source, String roleName) {
        return modelBridge.isOppositeComposite(((MofClass) source.refMetaObject()).getName() + "." + roleName);
    }

    /**
     * No-op for a null object, a package that is not internal, or a package without an ignore
     * result; the same holds for putMissingArtifactState.
     */
    private static void removeMissingArtifactState(MDFObject objectWithMissingState, ModifiableState missingState) {
        if (objectWithMissingState == null) {
            return;
        }
        MDFObjectWrapper wrapper = objectWithMissingState.wrap();
        MDFOutermostPackage outermostPackage = objectWithMissingState.mdfGetOutermostPackage();
        if (outermostPackage instanceof IInternalMDFOutermostPackage) {
            IInternalMDFOutermostPackage internalMDFOutermostPackage = (IInternalMDFOutermostPackage) outermostPackage;
            IIgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult = internalMDFOutermostPackage.getIgnoreCheckInStatesAndLocksResult();
            if (ignoreCheckInStatesAndLocksResult != null) {
                ignoreCheckInStatesAndLocksResult.removeMissingArtifactState(wrapper, missingState);
            }
        }
    }

    private static void putMissingArtifactState(MDFObject objectWithMissingState, ModifiableState missingState) {
        if (objectWithMissingState == null) {
            return;
        }
        MDFObjectWrapper wrapper = objectWithMissingState.wrap();
        MDFOutermostPackage outermostPackage = objectWithMissingState.mdfGetOutermostPackage();
        if (outermostPackage instanceof IInternalMDFOutermostPackage) {
            IInternalMDFOutermostPackage internalMDFOutermostPackage = (IInternalMDFOutermostPackage) outermostPackage;
            IIgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult = internalMDFOutermostPackage.getIgnoreCheckInStatesAndLocksResult();
            if (ignoreCheckInStatesAndLocksResult != null) {
                ignoreCheckInStatesAndLocksResult.putMissingArtefactState(wrapper, missingState);
            }
        }
    }

    private void addArtifactReplaced(MDFObject artifact) {
        if (artifact == null) {
            return;
        }
        _artifactsReplaced.add(artifact);
    }

    private void addArtifactReplacedNew(MDFObject artifact) {
        if (artifact == null) {
            return;
        }
        // Every object of the artifact's subtree is recorded, not just the artifact.
        artifact.subtree().forEach(object -> _artifactsReplacedNew.add(object));
    }

    /**
     * Reapplies the composite relations of one source object from the delta, multi-valued
     * relations first, then single-valued ones. Nothing changes when the source object is not in
     * the package.
     */
    private void mergeCompositeRelations(ForwardRelationsOfOneSourceObject forwardRelations, RevertEnvironment environment,
                                         IInternalMDFOutermostPackage mdfOutermost, MDFDeltamodel deltaModel) {
        MDFObject sourceObject = null;
        // Null when there is no root-type mapping. Otherwise it is passed through
        // findCorrectMIIDIfChanged so that remapped XMI IDs are followed. When it is non-null,
        // targets are still detached from other parents, but fillRelation is not called.
        String typeuuidOfRootSrcObject = environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent == null ? null : findCorrectMIIDIfChanged(environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent.getValue1());
        String srcObjectId = forwardRelations._srcObjectName;
        sourceObject = mdfOutermost.getElementByXmiId(srcObjectId);

        if (sourceObject == null) {
            Log.errorMessage("Object {0} does not exist in the GUI-cache. Unable to restore composite-children", srcObjectId);
            return; // Relations cannot be merged.
        }
        Set<String> checkOutParentHints = deltaModel.getCheckOutParentHints();
        // A checkout hint on the source marks its container with a missing CHECKED_OUT state.
        if (checkOutParentHints.contains(srcObjectId)) {
            MDFObject parent = sourceObject.refImmediateComposite();
            if (parent != null) {
                putMissingArtifactState(parent, ModifiableState.CHECKED_OUT);
            }
        }

        for (Entry<String, List<Pair<String, String>>> compositeRelEntry : forwardRelations.getRelNameToCompositeTargetObjects().entrySet()) {
            String compositeRelationName = compositeRelEntry.getKey();
            List<Pair<String, String>> xmiAndUUIDPairs = compositeRelEntry.getValue();
            // A relation is only touched when merging is forced, the source was added, or some
            // target is changed or added. A target also counts when it is not loaded and either
            // dynamic load is active or the target is in the no-read-access set.
            boolean potentialChange = environment._alwaysMergeRelations;
            if (!_replacedArtifacts.containsAddedObject(srcObjectId)) {
                for (Pair<String, String> xmiIdUUIDPair : xmiAndUUIDPairs) {
                    if (!_replacedArtifacts.containsChangedOrAddedObject(xmiIdUUIDPair.getValue1())
                            && ((!_dynamicLoadActive && !_xmiidsOfNoReadAccessObjects.contains(xmiIdUUIDPair.getValue1())) || mdfOutermost.getLoadedUUID2MDFObject().get(xmiIdUUIDPair.getValue1()) != null)) {
                        continue;
                    }
                    potentialChange = true;
                    break;
                }
            } else {
                potentialChange = true;
            }
            if (!potentialChange) {
                continue;
            }
            Collection<?> currentCollection = (Collection<?>) sourceObject.mdfGetValue(compositeRelationName);
            // An identical XMI ID sequence leaves the collection untouched, so the existing order
            // of an ordered relation survives.
            if (!checkForChangedRelations(currentCollection, xmiAndUUIDPairs)) {
                // not a real change in the related objects. Don't mess with the relation itself, e.g. for ordered relations
                continue;
            }
            // Targets to preserve are captured before the switch, because COMPLETE clears the
            // collection and re-adds them afterwards.
            Map<MDFObject, Integer> targetArtifactsToPreserve = collectTargetArtifactsToPreserve(srcObjectId, compositeRelationName, currentCollection);
            List<Pair<String, String>> relationsToAdd = new ArrayList<Pair<String, String>>();
            Collection<String> relationsToDelete = new HashSet<String>();
            final boolean isOrdered = sourceObject.mdfGetClass().mdfGetRelationInfo(compositeRelationName).isRelationOrderedAndIsOrderRelevant();
            RelationMergeMode mergeMode;
            if (isOrdered) {
                mergeMode = checkForOrderedRelationMerge(currentCollection, xmiAndUUIDPairs, relationsToAdd);
            } else {
                mergeMode = checkForUnorderedRelationMerge(currentCollection, xmiAndUUIDPairs, relationsToAdd, relationsToDelete);
            }
            // COMPLETE rebuilds the relation from every delta pair. MERGE and ADD_ONLY keep the
            // collection and add only relationsToAdd. Deletions can only come from the unordered
            // check, because the ordered check never fills relationsToDelete.
            switch (mergeMode) {
            case COMPLETE:
                currentCollection.clear();
                relationsToAdd = xmiAndUUIDPairs;
                break;
            case MERGE:
                // no need to clear
                break;
            case ADD_ONLY:
                // no need to clear, only the relations collected in relationsToAdd are created
                break;
                // unchanged, all necessary relations are available
            case SKIP:
                continue;
            default:
                throw new AssertionError();
            }
            for (String xmiId : relationsToDelete) {
                MDFObject elementByXmiId = mdfOutermost.getElementByXmiId(xmiId);
                currentCollection.remove(elementByXmiId);
            }
            for (Pair<String, String> pair : relationsToAdd) {
                establishCompositeRelation(environment, sourceObject, typeuuidOfRootSrcObject, srcObjectId, compositeRelationName, pair, targetArtifactsToPreserve,
                        mdfOutermost);
            }
            // Sorting by ascending original index lets each insert land at its old position. For
            // example, with 2 delta targets and preserved indices 1 and 3, the first goes to index
            // 1 (size 3), and the second is appended at index 3.
            List<Entry<MDFObject, Integer>> orderedTargetArtifactsToPreserve = getOrderedArtifactsToPreserve(targetArtifactsToPreserve);
            if (mergeMode == RelationMergeMode.COMPLETE) {
                // re-add the targets
                for (Entry<MDFObject, Integer> artifactToPreserveEntry : orderedTargetArtifactsToPreserve) {
                    MDFObject artifactToPreserve = artifactToPreserveEntry.getKey();
                    if (_logRevert) {
                        Log.printInfoText("Composite relation ''{0}'' from container {1} to object {2} restored", compositeRelationName,
                                getLogOutput(sourceObject), getLogOutput(artifactToPreserve));
                    }
                    @SuppressWarnings("unchecked")
                    List<MDFObject> targetList = (List<MDFObject>) sourceObject.refGetValue(compositeRelationName);
                    int index = artifactToPreserveEntry.getValue();
                    // Indices of unordered relations, and indices at or beyond the current size,
                    // fall back to appending.
                    if (isOrdered && index < targetList.size()) {
                        targetList.add(index, artifactToPreserve);
                    } else {
                        targetList.add(artifactToPreserve);
                    }
                }
            }
        }
        for (Entry<String, Pair<String, String>> compositeRelEntry : forwardRelations.getCompositeRelNameToSingleTargetObject().entrySet()) {
            String compositeRelationName = compositeRelEntry.getKey();
            Pair<String, String> xmiAndUUIDPair = compositeRelEntry.getValue();
            MDFObject targetArtifact = (MDFObject) sourceObject.mdfGetValue(compositeRelationName);
            // A single-valued relation that already points at the delivered XMI ID is left as is.
            if (targetArtifact != null && xmiAndUUIDPair.getValue1().equals(targetArtifact.getXMIID())) {
                continue;
            }
            try {
                // When merging is allowed despite user locks, a different existing target is kept
                // if it is new or locked or shared-locked by the current user. Otherwise it is
                // recorded as a lost relation and cleared before the delta target is set. Without
                // that flag the delta target is set directly.
                if (_mergeObjectWhenLockedByUser && targetArtifact != null) {
                    // remove locked relation if different relation exists
                    if (targetArtifact.refIsNewObject()) {
                        continue;
                    }
                    if (isLockedByCurrentUser(targetArtifact)) {
                        continue;
                    }
                    if (isSharedLockedByCurrentUser(targetArtifact)) {
                        continue;
                    }
                    if (_logRevert) {
                        Log.printInfoText("Composite relation ''{0}'' from container {1} to object {2} (temporarily) removed", compositeRelationName,
                                 getLogOutput(sourceObject), getLogOutput(targetArtifact));
                    }
                    addLostRelation(sourceObject, compositeRelationName);
                    sourceObject.mdfSetValue(compositeRelationName, null);
                }
                // A single-valued relation has no positions to restore, so the preserve map is
                // empty.
                establishCompositeRelation(environment, sourceObject, typeuuidOfRootSrcObject, srcObjectId, compositeRelationName, xmiAndUUIDPair, new HashMap<MDFObject, Integer>(0),
                        mdfOutermost);
            } catch (IllegalArgumentException e) {
                Log.printInfoText("Relation of type {0} cannot be handled by artifact of class {1}.", compositeRelationName,
                        targetArtifact != null ? targetArtifact.mdfGetClass() : "NULL");
            }
        }
    }

    private static List<Entry<MDFObject, Integer>> getOrderedArtifactsToPreserve(Map<MDFObject, Integer> targetArtifactsToPreserve) {
        List<Entry<MDFObject, Integer>> orderedTargetArtifactsToPreserve = new ArrayList<Entry<MDFObject, Integer>>();
        orderedTargetArtifactsToPreserve.addAll(targetArtifactsToPreserve.entrySet());
        Collections.sort(orderedTargetArtifactsToPreserve, (o1, o2) ->
            o1.getValue().compareTo(o2.getValue())
        );
        return orderedTargetArtifactsToPreserve;
    }

    /**
     * Returns false only when the RefObject elements match the delta XMI IDs in both count and
     * order. Elements that are not RefObjects are ignored, and a null collection counts as
     * changed. For example, [A, B] against [B, A] is a change.
     */
    private static boolean checkForChangedRelations(Collection<?> c, List<Pair<String, String>> xmiAndUUIDPairs) {
        if (c == null) {
            return true;
        }
        List<String> currentRelationTargets = new ArrayList<String>();
        for (Object relationTarget : c) {
            if (relationTarget instanceof RefObject) {
                currentRelationTargets.add(((RefObject) relationTarget).getXMIID());
            }
        }
        if (currentRelationTargets.size() == xmiAndUUIDPairs.size()) {
            boolean foundChange = false;
            int position = 0;
            for (Pair<String, String> target : xmiAndUUIDPairs) {
                if (!currentRelationTargets.get(position).equals(target.getValue1())) {
                    foundChange = true;
                    break;
                }
                position++;
            }
            if (!foundChange) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * The target is resolved by loaded XMI ID first, then through the missing-XMI-ID-to-UUID map.
     * Ignored or locally removed relations return before the target is detached from its current
     * parent.
     */
    private void establishCompositeRelation(RevertEnvironment environment, MDFObject sourceObject, String typeuuidOfRootSrcObject, String srcObjectId,
            String compositeRelationName, Pair<String, String> pair, Map<MDFObject, Integer> targetArtifactsToPreserve, IInternalMDFOutermostPackage mdfOutermost) {
        String xmiIdOfRefObj = pair.getValue1();

        MDFObject mdfObjTo = (MDFObject) mdfOutermost.getLoadedXMIID2MDFObject().get(xmiIdOfRefObj);
        if (mdfObjTo == null) {
            String mappedUUID = environment._missingXmiToExistingUUIDMap.get(xmiIdOfRefObj);
            if (mappedUUID != null) {
                mdfObjTo = mdfOutermost.getElementByUUID(mappedUUID);
            }
        }
        if (isRelationToBeIgnored(srcObjectId, xmiIdOfRefObj, compositeRelationName)) {
            return;
        }
        if (isRelationLocallyRemoved(mdfOutermost, srcObjectId, xmiIdOfRefObj, compositeRelationName)) {
            // is locally removed
            return;
        }

        if (mdfObjTo != null) {
            removeFromOriginalParent(srcObjectId, mdfObjTo);
        }

        String relationTargetObjectUUID = pair.getValue2();

        // The relation is only filled when the source has no root-type mapping.
        if (typeuuidOfRootSrcObject == null) {
            fillRelation(environment, compositeRelationName, true, srcObjectId, xmiIdOfRefObj, relationTargetObjectUUID, sourceObject,
                    targetArtifactsToPreserve);
        }
    }

    /**
     * Detaches the child from a container other than the new parent. In a multi-valued relation
     * the child is removed if the container lists it; otherwise a warning is logged and nothing
     * changes. A single-valued relation is recorded as lost and then set to null.
     */
    private void removeFromOriginalParent(String newParentXmiId, MDFObject mdfObjTo) {
        MDFObject originalParent = mdfObjTo.refImmediateComposite();
        if (currentParentDiffers(newParentXmiId, originalParent)) {
            final String parentRelation = mdfObjTo.mdfGetImmediateCompositeRelationInfo().getOppositeRoleName();
            Object value = originalParent.mdfGetValue(parentRelation);
            if (value instanceof Collection<?>) {
                Collection<?> collection = (Collection<?>) value;
                if (collection.contains(mdfObjTo)) {
                    if (_logRevert) {
                        Log.printInfoText("Composite relation ''{0}'' from former container {1} to object {2} removed", parentRelation,
                                getLogOutput(originalParent), getLogOutput(mdfObjTo));
                    }
                    collection.remove(mdfObjTo);
                } else {
                    Log.warning("Composite relation ''{0}'' from object {2} to container {1} exists, but the container doesn''t know this child", parentRelation,
                            getLogOutput(originalParent), getLogOutput(mdfObjTo));
                }
            } else if (value != null) {
                if (_logRevert) {
                    Log.printInfoText("Composite relation ''{0}'' from former container {1} to object {2} removed", parentRelation,
                            getLogOutput(originalParent), getLogOutput(mdfObjTo));
                }
                addLostRelation(originalParent, parentRelation);
                originalParent.mdfSetValue(parentRelation, null);
            }
        }
    }

    /**
     * A missing parent, or a parent with the same XMI ID, counts as not differing, so the caller
     * never dereferences a null parent.
     */
    private static boolean currentParentDiffers(String srcObjectId, MDFObject originalParent) {
        if (originalParent == null || originalParent.getXMIID().equals(srcObjectId)) {
            return false;
        } else {
            return true;
        }
    }

    private static void mergeVariants(IBinaryReader reader, IMDFModelBridge<?, ?, ?> mdfModelBridge, MDFDeltamodel deltaModel) throws IOException {
        MDFOutermostPackage outermostPackage = mdfModelBridge.getGenericExtend();
        // Reads entries while the reader returns the variant marker; any other value ends the
        // section. Each variant is registered both in the package and in the delta model.
        while (reader.readNextVariant() == -10) {
            String uuid = reader.getVariantUUID();
            String name = reader.getVariantName();
            outermostPackage.addBranchUuid2Name(uuid, name);
            deltaModel.addToChangedVariants(uuid, name);
        }
    }

    private static void mergeContextMappings(IBinaryReader reader, IMDFModelBridge<?, ?, ?> mdfModelBridge, MDFDeltamodel deltaModel) throws IOException {
        MDFOutermostPackage outermostPackage = mdfModelBridge.getGenericExtend();
        // Same marker loop as for variants, here for context UUID replacements.
        while (reader.readNextContextMapping() == -21) {
            String originalContextUUID = reader.getOriginalContextUUID();
            String replacementContextUUID = reader.getReplacementContextUUID();
            outermostPackage.addContextUUIDReplacementFor(originalContextUUID, replacementContextUUID);
            deltaModel.addToContextUUIDToReplacements(originalContextUUID, replacementContextUUID);
        }
    }

    private static void handleImplicitCheckedInObjects(IBinaryReader reader, MDFDeltamodel deltaModel, IMDFModelBridge<?, ?, ?> mdfModelBridge) throws IOException {
        MDFOutermostPackage genericExtend = mdfModelBridge.getGenericExtend();
        // The checkout status is cleared only when the object is present, but the UUID is recorded
        // in the delta model either way.
        while (reader.readImplicitCheckinBegin() == -23) {
            String implicitCheckin = reader.readNextImplicitCheckin();
            MDFObject elementByUUID = genericExtend.getElementByUUID(implicitCheckin);
            if (elementByUUID != null) {
                GMDObject gmdObject = (GMDObject) elementByUUID;
                gmdObject.setCheckoutStatus(false);
            }
            deltaModel.addToImplicitCheckedInObjects(implicitCheckin);
        }
    }

    private static void handleCheckoutHintsObjects(IBinaryReader reader, MDFDeltamodel deltaModel) throws IOException {
        while (reader.readCheckoutHintsBegin() == -26) {
            String checkoutHint = reader.readNextCheckoutHints();
            deltaModel.addToCheckOutParentHints(checkoutHint);
        }
    }

    /**
     * Two optional sections, each checked once and in this order: the first creates plain proxies,
     * the second no-read-access proxies.
     */
    private static void mergeUuidToXmiidPairs(IBinaryReader reader, IMDFModelBridge<?, ?, ?> mdfModelBridge) throws IOException {
        IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage) mdfModelBridge.getGenericExtend();
        if (reader.readNextUuidToXmiIdPair() == -24) {
            Collection<UUIDToXMIID> pairCollection = reader.getUuidToXmiidPairList();
            for (Iterator<UUIDToXMIID> iterator = pairCollection.iterator(); iterator.hasNext();) {
                UUIDToXMIID pair = iterator.next();
                outermostPackage.createMDFObjectProxy(pair.getXmiid());
            }
        }
        if (reader.readNextUuidToXmiIdPair() == -25) {
            Collection<UUIDToXMIID> pairCollection = reader.getUuidToXmiidPairList();
            for (Iterator<UUIDToXMIID> iterator = pairCollection.iterator(); iterator.hasNext();) {
                UUIDToXMIID pair = iterator.next();
                outermostPackage.createNoReadAccessProxy(pair.getXmiid());
            }
        }
    }

    /**
     * When several composite references are possible, the one picked depends on the set's
     * iteration order. Returns the end opposite the referenced end, or null when no composite
     * reference exists.
     */
    private static AssociationEnd findPossibleChildToParentAssociationEnd(MDFObject childObject, MDFObject targetParentObject) {
        Set<Reference> possibleCompositeReferences = MDFObjectUtil.getPossibleCompositeReferences(childObject, targetParentObject);
        if (!possibleCompositeReferences.isEmpty()) {
            // use first found Reference
            Reference reference = possibleCompositeReferences.iterator().next();
            return reference.getReferencedEnd().otherEnd();
        }
        return null;
    }

    /**
     * The map used while new XMI IDs are generated takes precedence when generation is active and
     * it has the key. Otherwise the current old-to-new map is consulted, and an unmapped ID is
     * returned unchanged.
     */
    private String findCorrectMIIDIfChanged(String originalXMIID) {
		String correctXMIID = originalXMIID;
		if (_isGeneratingNewXMIIDs && _bmwXMIID2NewXMIID.containsKey(originalXMIID)) {
			correctXMIID = _bmwXMIID2NewXMIID.get(originalXMIID);
		} else if (_currentMapOld2NewXMIID.containsKey(originalXMIID)) {
			correctXMIID = _currentMapOld2NewXMIID.get(originalXMIID);
		}
		return correctXMIID;
	}

}
