package vi.mdf.nodsl.modeling.util.binarydelta;

import aquintos.core.mm.container.MContainer;
import aquintos.core.mm.container.MContainerInstance;
import aquintos.core.mm.container.MContainerType;
import aquintos.deltamodel.IDeltamodelTransformation;
import aquintos.deltamodel.ObjectData;
import aquintos.deltamodel.io.IBinaryReader;
import aquintos.deltamodel.io.UUIDInvisibleToParentUUID;
import aquintos.log.Log;
import aquintos.mdf.AbstractMDFObjectProxy;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mdf.modification.ModifiableState;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import com.elredor.generalStore.utilities.mofmodel.MDFLocalTypeChangeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.util.binarydelta.replace.ReplacedArtifacts;
import vi.mdf.nodsl.modeling.util.container.MContainerUtil;
import vi.mdf.nodsl.modeling.util.uuid.UUIDCompareUtil;

/**
 * Implements the logic for processing the Delta Model from its Binary Format.
 */
public class MDFDeltaModelBinaryTransformation implements
		IDeltamodelTransformation<MDFDeltamodel> {

	
	/**
	 * When set, a revision checkout marks the other reuses of the root as no longer newest.
	 */
	private boolean _setIsNewFlagForReusedObjects = false;

	/**
	 * Ignored objects (by XMIID)
	 */
	private Set<String> _ignoredObjects = new aquintos.utilities.collections.HashSet();

	private ReplacedArtifacts _replacedArtifacts = new ReplacedArtifacts();

	
	/**
	 * Pairs of UUID and parent version ID read from NO READ ACCESS records.
	 */
	private Collection<UUIDInvisibleToParentUUID> _noReadAccessUUIDs;
	/**
	 * whether removed objects are logged
	 */
	private boolean _logRevert;

	/**
	 * map oldXMIID 2 newXMIID
	 */
	private Map<String, String> _currentMapOld2NewXMIID = new HashMap<String, String>();

	/**
	 * Old UUIDs whose reuse flag handling is deferred.
	 */
	private Collection<String> _handleIsNewFlagForReuses = new HashSet<String>();
	/**
	 * Runs the reuse flag handling that was deferred for objects not yet loaded when their UUID
	 * change was read.
	 */
	private void handleIsNewFlag(MDFOutermostPackage outermost) {
		for (String uuid : _handleIsNewFlagForReuses) {
			handleIsNewFlagForReusedObjects(outermost, uuid);
		}
	}

	private void handleAdditionalLRS(MDFDeltamodel deltaModel,
			MDFOutermostPackage outermostPackage) {
		// Local reuse sequences exist only with reusable container support.
		if (!outermostPackage.hasReusableContainerSupport()) {
			return;
		}
		
		// changed and added objects that are a container root
		for (String xmiId : _replacedArtifacts.getChangedOrAddedObjects()) {
			MDFObject artifact = outermostPackage.getElementByXmiId(xmiId);
			// Only container roots that still have a composite get a new local reuse sequence.
			// Top-level roots are skipped.
			if (!artifact.mdfIsMDFContainerRoot() || artifact.refImmediateComposite() == null) {
				continue;				
			}
			
			MContainer<?> artifactContainer = artifact.mdfGetMDFContainer();
			int newLRS = MContainerUtil.calculateNewLocalReuseSequenceIfActualLRSIsAlreadyUsed(artifactContainer);			
			if (newLRS != artifactContainer.mdfGetLocalReuseSequence()) {
				// Changing the local reuse sequence changes the artifact's UUID. The old UUID must
				// leave the created-objects collection before the change, and the new one is added
				// after it.
				deltaModel.removeUUIDOfCreatedObjects(artifact.getUUID());
				((InternalMDFObject) artifact).mdfChangeLocalReuseSequence(newLRS);
				deltaModel.addToCreatedObjectsCollection(artifact.getUUID());
			}
		}
		
	}

	/**
	 * For changed container roots, follows a revision or branch change. A strictly newer absolute
	 * revision on the same branch also clears the newest-revision flag of the old revision's
	 * reuses.
	 */
	private static void doNecessaryMorphToRevisionBranch(
			IMDFModelBridge<?, ?, ?> mdfModelBridge, MDFDeltamodel deltaModel) {
		if (!mdfModelBridge.getGenericExtend()
				.hasReusableContainerSupport()) {
			return;
		}

		for (Map.Entry<String, String> entry : deltaModel.getChangedUUIDMap()
				.entrySet()) {

			String oldUUID = entry.getKey();
			String newUUID = entry.getValue();
			final MDFOutermostPackage outermostPackage = mdfModelBridge
					.getGenericExtend();
			MDFObject mdfObj = outermostPackage
					.getElementByUUID(newUUID);

			// Only loaded container roots are morphed. Absent objects and non-roots are skipped.
			if (mdfObj == null || !mdfObj.mdfIsMDFContainerRoot()) {
				continue;
			}
			final ComposedUUID parsedNewUUID = ComposedUUIDParser
					.parseComposedUUID(newUUID);
			if (UUIDCompareUtil.isBranchChanged(oldUUID, newUUID)
					|| UUIDCompareUtil
							.isRevisionChanged(oldUUID, newUUID)) {
				// Ignores the current revision and always yields the revision from the new UUID,
				// so the morph lands exactly on the delta's revision.
				MDFObject.IRevisionIncrementor revisionIncrementor = revision -> parsedNewUUID.getRevision();
				mdfObj.mdfMorphToRevisionBranch(
						revisionIncrementor,
						parsedNewUUID.getBranchUUID(), true, false);
			}
			final ComposedUUID parsedOldUUID = ComposedUUIDParser
					.parseComposedUUID(oldUUID);			
			if (UUIDCompareUtil.isRevisionChanged(oldUUID, newUUID)) {
				// newer absolute revision on the same branch -> the reuses of the old version are no longer the newest revision
				if(parsedNewUUID.isRelativeRevision() || parsedOldUUID.isRelativeRevision()) {
					continue;
				}
				if(parsedNewUUID.getRevisionAsNumber() <= parsedOldUUID.getRevisionAsNumber()) {
					continue;
				}
				if(UUIDCompareUtil.isBranchChanged(oldUUID, newUUID)) {
					continue;
				}
				// The reusable container is found by the version ID of the old UUID, so its reuses
				// are those of the superseded revision.
				final MContainerType<?> reusableContainerByUUID = outermostPackage.getReusableContainerByUUID(ComposedUUIDParser.extractVersionID(oldUUID));
				if(reusableContainerByUUID != null) {
					final Collection<?> instances = reusableContainerByUUID.mdfGetInstances();
					for (Object object : instances) {
						MContainerInstance<?> containerInstance = (MContainerInstance<?>) object;
						Collection<MDFObject> contained = containerInstance.mdfGetContained();
						for (MDFObject mdfObject : contained) {
							((GMDObject)mdfObject).setNewestRevisionStatus(false);
						}
					}
				}
			} 
			

		}

	}

	/**
	 * Reads records until the FILE_END marker (-1) and dispatches each by marker. Returns the set
	 * filled by handleChangedObject.
	 */
	private Set<String> mergeObjects(IBinaryReader gis,
			RevertEnvironment environment,
			IMDFModelBridge<?, ?, ?> bridge, MDFDeltamodel deltaModel)
			throws IOException, GModelBridgeException,
			MDFLocalTypeChangeException {

		Set<String> skippedChangedObjects = new HashSet<String>();

		boolean continueReadingObjectsByteArray = true;
		int type = gis.readNextType();
		Map<String, String> changedUUIDsNewToOld = new HashMap<String, String>();

		while (continueReadingObjectsByteArray) {

			// Record markers are negative. A non-negative value means the stream ended without the
			// FILE_END marker, so reading stops with an error instead of dispatching it.
			if (type >= 0) {
				Log.errorMessage("stopped reading objects without FILE_END");
				break;
			}

			switch (type) {

			// ====== Changed UUID =======
			case -9:
				handleChangedUUIds(gis, bridge, deltaModel, changedUUIDsNewToOld);
				break;

			// ====== Removed Object =====
			case -6:
				handleRemovedObject(gis, bridge, deltaModel);
				break;

			// ======= ADDED OBJECT / METADATA ======
			case -7:
				handleAddedObject(gis, bridge, environment, deltaModel,
						false);

				break;

			// ====== CHANGED OBJECT / METADATA ======
			case -8:
				handleChangedObject(gis, bridge, environment, deltaModel,
						skippedChangedObjects, changedUUIDsNewToOld);

				break;

				// ====== READ-ONLY OBJECTS
			case -19:

				collectUUIDOfReadOnlyObjects(gis);
				break;

			// ======= NO READ ACCESS =======
			case -20:

				collectUUIDOfNoReadAccessObjects(gis);
				break;

			// ======= FILE END =======
			case -1:
				continueReadingObjectsByteArray = false;
				break;
			}
			// Any negative marker that has no case reads no payload and goes straight to the next
			// marker.
			type = gis.getNextMarker();
		}


		return skippedChangedObjects;
	}

	private void handleChangedUUIds(IBinaryReader reader, IMDFModelBridge<?, ?, ?> bridge, MDFDeltamodel deltaModel, Map<String, String> changedUUIDsNewToOld) throws IOException {
		reader.readChangedUUID();

		String oldUUID = reader.getOldUUID();
		String newUUID = reader.getNewUUID();
		boolean isCheckedOut = reader.isCheckedOut();

		MDFObject objWithChangedUUID = bridge.getGenericExtend().getElementByUUID(oldUUID);

		ComposedUUID oldComposedUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
		ComposedUUID newComposedUUID = ComposedUUIDParser.parseComposedUUID(newUUID);
		
		// Must run before the old UUID is overwritten with the new revision and branch, because it
		// compares those very fields.
		handleChangedVersionIdIfNecessary(bridge, newUUID, objWithChangedUUID, oldComposedUUID, newComposedUUID);		
		
		// From here on, oldComposedUUID carries the new revision, branch and local reuse sequence.
		// Equality checks below therefore compare only the remaining parts of the two UUIDs.
		oldComposedUUID.setRevision(newComposedUUID.getRevision());
		oldComposedUUID.setBranchUUID(newComposedUUID.getBranchUUID());
		oldComposedUUID.setLocalReuseSequence(newComposedUUID.getLocalReuseSequence());

		if (isCheckedOut
				&& isCheckedOutAsRevision(bridge, oldUUID, newUUID)) {

			if (_setIsNewFlagForReusedObjects) {
				if (objWithChangedUUID != null) {
					// if checked out as revision mark all remaining reuses as
					// old
					handleIsNewFlagForReusedObjects(bridge.getGenericExtend(),
							oldUUID);
				} else {
					// The object is not loaded yet, so the reuse flag handling is deferred to
					// handleIsNewFlag.
					_handleIsNewFlagForReuses.add(oldUUID);
				}
			}

		}
		if (objWithChangedUUID != null) {
			// Objects not locked by the current user are recorded with a missing LOCKED state.
			if(!objWithChangedUUID.refIsLockedByCurrentUser()) {  
				putMissingArtifactState(objWithChangedUUID, ModifiableState.LOCKED);
			}
			deltaModel.addChangedUUIDMap(oldUUID, newUUID);
			// Reverse map, new UUID to old, used when the changed-object records that follow are
			// read.
			changedUUIDsNewToOld.put(newUUID, oldUUID);
			((GMDObject) objWithChangedUUID).setCheckoutStatus(isCheckedOut);
			// Equal after the overwrite means only revision, branch or local reuse sequence
			// differed, so the full new composed UUID is taken over.
			if(oldComposedUUID.equals(newComposedUUID)) {
				((InternalMDFObject) objWithChangedUUID).mdfInternalSetUUID(newComposedUUID.toString());
			} else if (oldComposedUUID.isRoot() || newComposedUUID.isRoot()) {				
				if(oldComposedUUID.isRoot() && !newComposedUUID.isRoot()) {
					// object becomes reuse -> remove it from the model
					handleUUIDChangeFromRootToNonRoot(bridge, oldUUID);
				} else if(!oldComposedUUID.isRoot() && newComposedUUID.isRoot()) {
					// object becomes ROOT
					((InternalMDFObject) objWithChangedUUID).mdfInternalSetUUID(newComposedUUID.toString());	
				} else {
					// change to another root -> not the ComposedUUID
					((InternalMDFObject) objWithChangedUUID).mdfInternalSetUUID(newUUID);
				}					
			} else {				
				// both non-root: only take over a changed object UUID
				if (!oldComposedUUID.getObjectUUID().equals(newComposedUUID.getObjectUUID())) {
					// Re-parsed because the overwritten instance holds the new revision, branch
					// and local reuse sequence. A non-root keeps its old ones and only swaps the
					// object UUID.
					oldComposedUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
					oldComposedUUID.setObjectUUID(newComposedUUID.getObjectUUID());
					((InternalMDFObject) objWithChangedUUID).mdfInternalSetUUID(oldComposedUUID.toString());
				}				
			}							
		} else {
			// The object is not in the model. The mapping is still recorded when old and new
			// differ only in revision, branch or local reuse sequence.
			if(oldComposedUUID.equals(newComposedUUID)) {
				deltaModel.addChangedUUIDMap(oldUUID, newUUID);
			}
		}
	}

	private void handleChangedVersionIdIfNecessary(IMDFModelBridge<?, ?, ?> bridge, String newUUID,
			MDFObject objWithChangedUUID, ComposedUUID oldComposedUUID,
			ComposedUUID newComposedUUID) {		
		
		// revision or branch changed -> artifact replaced, no longer checked out
		if (!oldComposedUUID.getRevision().equals(newComposedUUID.getRevision()) || !oldComposedUUID.getBranchUUID().equals(newComposedUUID.getBranchUUID())){
			MDFObject artifactReplaced = objWithChangedUUID;
			if(artifactReplaced == null) {
				// When the old UUID is not found, the artifact is looked up under its new UUID.
				artifactReplaced = bridge.getGenericExtend().getElementByUUID(newUUID);
			}				
			addArtifactReplaced(artifactReplaced);
			removeMissingArtifactState(objWithChangedUUID, ModifiableState.CHECKED_OUT);
		}
	}

	private void handleUUIDChangeFromRootToNonRoot(IMDFModelBridge<?, ?, ?> bridge, String oldUUID) {
		// compare with handleRemovedObject
		MDFObject oldRemovedMDFObject = bridge.getGenericExtend().getElementByUUID(oldUUID);
		if(oldRemovedMDFObject != null) {
			handleChangedAuthority(oldRemovedMDFObject);
			// Same order as in handleRemovedObject: log while the composite is still set, then
			// detach, then delete.
			logRemovedObject(oldRemovedMDFObject);
			((InternalMDFObject) oldRemovedMDFObject).mdfDetach();
			oldRemovedMDFObject.mdfDeleteInContext();
		}	
	}

	/**
	 * True only for the same context and a different revision, on the same branch or from an old
	 * UUID without a branch.
	 */
	private static boolean isCheckedOutAsRevision(
			IMDFModelBridge<?, ?, ?> mdfModelBridge, String oldUUID,
			String newUUID) {
		if (!mdfModelBridge.getGenericExtend()
				.hasReusableContainerSupport()) {
			return false;
		}
		final ComposedUUID oldComposedUUID = ComposedUUIDParser
				.parseComposedUUID(oldUUID);
		final ComposedUUID newComposedUUID = ComposedUUIDParser
				.parseComposedUUID(newUUID);
		// same context and a different revision -> a new revision has been
		// checked out; the branch id has to remain the same

		if (!oldComposedUUID.getContextUUID().equals(
				newComposedUUID.getContextUUID())) {
			return false;
		}
		if (oldComposedUUID.getRevision().equals(
				newComposedUUID.getRevision())) {
			return false;
		}
		// An old UUID without a branch counts as the same branch.
		if (oldComposedUUID.getBranchUUID() == null
				|| oldComposedUUID.getBranchUUID().equals(
						newComposedUUID.getBranchUUID())) {
			// current UUID has no branch UUID or branch UUID is the same
			return true;
		} else {
			return false;
		}

	}

	private static void handleIsNewFlagForReusedObjects(
			MDFOutermostPackage outermostPackage, String oldUUID) {
		final ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
		// only ROOT objects are handled here
		if(!composedUUID.isRoot()){
			return;
		}
		
		MContainerType<?> reusableContainerByUUID = outermostPackage
				.getReusableContainerByUUID(composedUUID.getVersionID());
		if (reusableContainerByUUID != null) {
			Collection<?> reusedList = reusableContainerByUUID
					.mdfGetInstances();
			for (Object object : reusedList) {
				if (!(object instanceof MContainerInstance)) {
					continue;
				}

				MContainerInstance<?> instance = (MContainerInstance<?>) object;
				// The reuse whose root is the checked-out object itself keeps its newest-revision
				// status.
				if (((MDFObject) instance.mdfGetRoot()).getUUID().equals(
						oldUUID)) {
					continue;
				}
				((GMDObject) instance.mdfGetRoot()).setNewestRevisionStatus(false);
			}
		} else {
			return; // no reuses -> nothing to do here
		}
	}

	private void handleRemovedObject(IBinaryReader gis, IMDFModelBridge<?, ?, ?> bridge, MDFDeltamodel deltaModel) throws IOException {
		gis.readRemovedMetaData();
		String removedUuid = gis.getUuid();
		String removedXMIID = gis.getObjectName();
		boolean readAccessOnAllRemainingReuses = gis.getAllRemainingReusesHaveReadAccess();

		// Removal records may name an XMIID that was already remapped in this run, so translate it
		// before the ignore check.
		if (_currentMapOld2NewXMIID.containsKey(removedXMIID)) {
			removedXMIID = _currentMapOld2NewXMIID.get(removedXMIID);
		}

		if (_ignoredObjects.contains(removedXMIID)) {
			/* object to ignore */
			return;
		}

		// found the object that we want to remove
		ObjectData removedObjectData = new ObjectData(removedUuid, removedXMIID);

		String uuidOfRemovedObject = removedObjectData.getUuid();

		// first look up the object by UUID
		MDFObject oldRemovedMDFObject = bridge.getGenericExtend().getElementByUUID(uuidOfRemovedObject);			   

		if (oldRemovedMDFObject != null) {
			handleChangedAuthority(oldRemovedMDFObject);			
		} else {
			// not found by UUID -> look it up by XMIID
			String xmiIdOfRemovedObject = removedObjectData.getXmiid();
			oldRemovedMDFObject = bridge.getGenericExtend().getElementByXmiId(xmiIdOfRemovedObject);
		}
		addLostRelations(oldRemovedMDFObject);
		
		// remove new reuse invisibility-state of all remaining reuses, if root of content is no longer reuse invisible 
		if (ComposedUUIDParser.extractIsRoot(uuidOfRemovedObject)
				&& readAccessOnAllRemainingReuses) {
			final Collection<MDFObject> reuses = MDFObjectUtil.getReusesByUUID(uuidOfRemovedObject, bridge.getGenericExtend());
			for (MDFObject reuse : reuses) {
				Collection<MDFObject> contained = reuse.mdfGetMDFContainer().mdfGetContained();
				for (MDFObject mdfObject : contained) {
					((GMDObject)mdfObject).setInvisibleReuse(false);
				}
			}
		}
		
		if (oldRemovedMDFObject != null) {
			// Logging reads the immediate composite, so it has to happen before mdfDetach.
			logRemovedObject(oldRemovedMDFObject);
			((InternalMDFObject) oldRemovedMDFObject).mdfDetach();	
			addLostRelations(oldRemovedMDFObject);
			oldRemovedMDFObject.mdfDeleteInContext();
		} else {
			// it is possible that object is not in the model but a proxy is still existing
			AbstractMDFObjectProxy proxy = ((IInternalMDFOutermostPackage)bridge.getGenericExtend()).getProxy(removedXMIID);
			if(proxy != null) {
				((IInternalMDFOutermostPackage)bridge.getGenericExtend()).deleteProxy(removedXMIID);
			}
		}
		// Recorded as deleted even when neither the object nor a proxy was found.
		deltaModel.addToDeletedObjects(removedObjectData);
	}

	private void logRemovedObject(MDFObject oldRemovedMDFObject) {
		// Removals are logged only when _logRevert is set.
		if(!_logRevert) {
			return;
		}
		MDFObject immediateComposite = oldRemovedMDFObject.refImmediateComposite();
		if(immediateComposite != null) {
			Log.printInfoText("Object {0} deleted (former container: {1})", new Object[]{getLogOutput(oldRemovedMDFObject), getLogOutput(immediateComposite)});
		} else {
			Log.printInfoText("Object {0} deleted (former container: none)", new Object[]{getLogOutput(oldRemovedMDFObject)});
		}

	}

	private static void handleChangedAuthority(
			MDFObject changedArtifact) {
		IAuthorityProvider<?, ?, ?> authorityProvider = changedArtifact.mdfGetOutermostPackage().getAuthorityProvider();
		if(authorityProvider != null) {
			// An authority assignment affects the rights of the artefact it protects, so that
			// artefact's cache is invalidated.
			MDFObject protectedArtefact =  authorityProvider.getProtectedArtefactOfAuthorityAssignment(changedArtifact);
			if(protectedArtefact != null) {
				protectedArtefact.invalidateRightsManagementCache();			
			}
		}
	}

	private static void handleChangedAuthority(Set<String> changedArtifacts, MDFOutermostPackage outermost) {
		// UUIDs not present in the model are skipped.
		for (String uuid : changedArtifacts) {
			MDFObject elementByUUID = outermost.getElementByUUID(uuid);
			if(elementByUUID != null) {
				handleChangedAuthority(elementByUUID);
			}
		}	
	}
	
	private static void collectUUIDOfReadOnlyObjects(IBinaryReader gis)
			throws IOException {
		// Consumes the record so the stream is positioned at the next marker.
		gis.readReadOnlyMetaData();
	}

	private void collectUUIDOfNoReadAccessObjects(IBinaryReader gis)
			throws IOException {
		gis.readNoReadAccessMetaData();
		_noReadAccessUUIDs.add(new UUIDInvisibleToParentUUID(gis.getUuid(), gis.getParentVersionId()));
	}
}
