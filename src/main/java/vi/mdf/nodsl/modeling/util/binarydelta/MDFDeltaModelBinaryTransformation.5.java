package vi.mdf.nodsl.modeling.util.binarydelta;
import aquintos.deltamodel.IDeltamodelTransformation;
import aquintos.deltamodel.ObjectData;
import aquintos.deltamodel.io.IBinaryReader;
import aquintos.log.Log;
import aquintos.mdf.IModelAccessSupportKnowledge;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.utilities.Pair;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;
import com.elredor.generalStore.utilities.mofmodel.MDFLocalTypeChangeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalized;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedSVNString;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.util.binarydelta.replace.ReplacedArtifacts;

public class MDFDeltaModelBinaryTransformation implements
		IDeltamodelTransformation<MDFDeltamodel> {

	private static boolean SET_RECREATION_FLAG = true;

	private final ReplacedClassifiers _replacedClassifiers = new ReplacedClassifiers();

	private boolean _resetFlagsForExistingObjects;

	private Map<String, String> _bmwXMIID2NewXMIID;

	private Set<String> _ignoredObjects = new aquintos.utilities.collections.HashSet();

	private ReplacedArtifacts _replacedArtifacts = new ReplacedArtifacts();

	private List<String> _addObjectInsteadOfChange = new ArrayList<>();

	private boolean _isGeneratingNewXMIIDs = false;

	private boolean _ignoreExistingObjects;

	private boolean _revertAttributesWithEnabledAuthority;

	private boolean _acceptIdenticalObjectsInMultipleDeltas;

	private boolean _mergeObjectWhenLockedByUser;

	private Map<String, String> _currentMapOld2NewXMIID = new HashMap<>();

	private RevertEnvironment _revertEnvironment = null;

	private void handleChangedObject(IBinaryReader binaryReader, IMDFModelBridge<?, ?, ?> bridge,
			RevertEnvironment environment, MDFDeltamodel deltaModel,
			Set<String> skippedChangedObjects, Map<String, String> changedUUIDsNewToOld)
					throws IOException, GModelBridgeException,
					MDFLocalTypeChangeException {
		
		binaryReader.readObjectInfo();

		// Ignored objects still count as changed artifacts, and the reader must skip their
		// remaining data.
		if (_ignoredObjects.contains(binaryReader.getObjectName())) {
			_replacedArtifacts.addChangedOrAddedObject(binaryReader.getObjectName());
			binaryReader.navigateToNextObject();
			return;
		}

		String changedUuid = binaryReader.getUuid();

		int objectStatus = binaryReader.getObjectStatusFlags();
		boolean isLocked = ObjectStatusFlagsUtil.containsFlags(objectStatus, 1);
		boolean isSharedLocked = ObjectStatusFlagsUtil.containsFlags(objectStatus, 131072);
		boolean isCheckedOut = ObjectStatusFlagsUtil.containsFlags(objectStatus, 32);
		boolean isCheckedOutInDB = ObjectStatusFlagsUtil.containsFlags(objectStatus, 1024);
		boolean isNewestRevision = ObjectStatusFlagsUtil.containsFlags(objectStatus, 64);
		boolean isRecreatedLocally = ObjectStatusFlagsUtil.containsFlags(objectStatus, 8192);

		MDFObject changedMDFObject = bridge.getGenericExtend().getElementByUUID(changedUuid);
		if (changedMDFObject == null) {
			// The changed UUID map may tell under which old UUID the object is known locally.
			String oldUuid = changedUUIDsNewToOld.get(changedUuid);
			changedMDFObject = bridge.getGenericExtend().getElementByUUID(oldUuid);
		}

		// Objects locked by the current user keep their local state. The reader is still advanced
		// so the next read starts at the next object.
		if (_mergeObjectWhenLockedByUser &&
				changedMDFObject!=null && 
				isLockedByCurrentUser(changedMDFObject)) {
			binaryReader.navigateToNextObject();
			return;
		}
		
		if (changedMDFObject == null) {
			// No changed object found by UUID -> try by XMIID before giving up.
			
			if((_addObjectInsteadOfChange.contains(binaryReader.getObjectName())||environment._alwaysAddInsteadOfChange) && 
				handleAddedObject(binaryReader, bridge, environment, deltaModel, true)) {
				return;
			}
			
			String xmiid = binaryReader.getObjectName();
			// An XMIID remapped by an earlier object is used instead of the delta's name.
			if(_currentMapOld2NewXMIID.containsKey(binaryReader.getObjectName())) {
				xmiid = _currentMapOld2NewXMIID.get(binaryReader.getObjectName());
			}
			MDFObject elementByXMIID = bridge.getGenericExtend().getElementByXmiId(xmiid);
			if (elementByXMIID == null) {
				MDFObject elementForContainer = MDFObjectUtil.getMDFObjectByContainerAndTypeUUID(changedUuid, bridge.getGenericExtend());
				// The mapping is stored only when the found element's XMIID differs from the
				// looked-up one.
				if(elementForContainer!=null && !xmiid.equals(elementForContainer.getXMIID())) {
					_currentMapOld2NewXMIID.put(xmiid, elementForContainer.getXMIID());
					elementByXMIID = elementForContainer;
				}
			}
			if (elementByXMIID == null) {
				/* Add a NoReadAccessProxy if the database supports DynamicLoad and therefore the MDFObject might be available in the database. */
				if (isDynamicLoadSupported(bridge)) {
					IInternalMDFOutermostPackage mdfOutermostPackageImpl = (IInternalMDFOutermostPackage) bridge.getGenericExtend();
					mdfOutermostPackageImpl.createNoReadAccessProxy(xmiid);
					_replacedArtifacts.addChangedOrAddedObject(xmiid);
				} else {
					skippedChangedObjects.add(binaryReader.getObjectName());
					Log.trace("Object {0} {1}:{2} doesn't exist locally. Skipping.",
							new Object[]{binaryReader.getObjectClass(), binaryReader.getUuid(), binaryReader.getObjectName()});
				}
			} else {
				changedMDFObject = elementByXMIID;
				
				String oldUUID = changedMDFObject.getUUID();
				ComposedUUID oldComposedUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
				ComposedUUID newComposedUUID = ComposedUUIDParser.parseComposedUUID(changedUuid);
				// For root UUIDs, the delta's revision, branch and local reuse sequence are copied
				// onto the local UUID. If the two are then equal, only those parts differed and
				// the object takes the delta's UUID.
				if(oldComposedUUID.isRoot() && newComposedUUID.isRoot()) {
					/* in case of root-UUIDs do transfer branch revision and local reuse sequence only.
					 * if the UUIDs match, adapt the UUID. */
	
					oldComposedUUID.setRevision(newComposedUUID.getRevision());
					oldComposedUUID.setBranchUUID(newComposedUUID.getBranchUUID());
					oldComposedUUID.setLocalReuseSequence(newComposedUUID.getLocalReuseSequence());
					if (oldComposedUUID.equals(newComposedUUID)) {
						/* Objects checked out as revision get their "new" flag handled before the UUID is updated
						 * to the one from the binary delta. */

						if (isCheckedOutAsRevision(bridge, oldUUID, newComposedUUID.toString())) {
							handleIsNewFlagForReusedObjects(bridge.getGenericExtend(), oldUUID);
						}
						((InternalMDFObject) changedMDFObject).mdfInternalSetUUID(newComposedUUID.toString());
					}
				} else
				/* In case of all non-root types */
				if(!oldComposedUUID.getObjectUUID().equals(newComposedUUID.getObjectUUID())) {
					oldComposedUUID.setObjectUUID(newComposedUUID.getObjectUUID());
					((InternalMDFObject) changedMDFObject).mdfInternalSetUUID(newComposedUUID.toString());
				}
			}
		}

		// This covers both a skipped object and a proxy created for dynamic load. Neither has data
		// to merge here.
		if (changedMDFObject == null) {
			binaryReader.navigateToNextObject();
		}
		else {
			handleChangedAuthority(changedMDFObject);
			
			String newXmiId = binaryReader.getObjectName();
			if(_currentMapOld2NewXMIID.containsKey(binaryReader.getObjectName())) {
				newXmiId = _currentMapOld2NewXMIID.get(binaryReader.getObjectName());
			}
			// If the UUIDs only differ in branch and revision, keep the local XMIID and remember the mapping.
			else {
				// Branch and revision are cleared on copies of both UUIDs. If the rest matches,
				// the local XMIID wins and the mapping is kept for later lookups of the delta's
				// name.
				ComposedUUID changedCuid = ComposedUUIDParser.parseComposedUUID(changedUuid);
				changedCuid.setBranchUUID(null);
				changedCuid.setRevision(null);
				ComposedUUID currentCuid = ComposedUUIDParser.parseComposedUUID(changedMDFObject.getUUID());
				currentCuid.setBranchUUID(null);
				currentCuid.setRevision(null);
				if(changedCuid.equals(currentCuid)) {
					_currentMapOld2NewXMIID.put(newXmiId, changedMDFObject.getXMIID());
					newXmiId = changedMDFObject.getXMIID();
				}
			}
			String oldXmiId = changedMDFObject.getXMIID();
			if(!oldXmiId.equals(newXmiId)) {	
				((InternalMDFObject)changedMDFObject).mdfInternalSetXmiId(newXmiId);
			}
			
			_replacedArtifacts.addChangedOrAddedObject(changedMDFObject.getXMIID());

			// Lock and checkout flags are copied only when the environment merges database flags.
			// The newest-revision flag is always taken from the delta.
			if(_revertEnvironment.isMergeDbConcerningObjectFlags()) {
				((GMDObject)changedMDFObject).setLockStatus(isLocked);
				((GMDObject)changedMDFObject).setSharedLockStatus(isSharedLocked);
				((GMDObject)changedMDFObject).setCheckoutStatus(isCheckedOut);
				((GMDObject)changedMDFObject).setDBCheckoutStatus(isCheckedOutInDB);
			}
			((GMDObject)changedMDFObject).setNewestRevisionStatus(isNewestRevision);
			if (SET_RECREATION_FLAG) {
				((GMDObject)changedMDFObject).setRecreatedLocallyStatus(isRecreatedLocally);
			}
	
			// The delta's UUID is recorded, which can differ from the UUID the local object keeps.
			deltaModel.addToChangedObjectsCollection(changedUuid);
	
			String objectClass = binaryReader.getObjectClass();
			String currentObjectClass = changedMDFObject.mdfGetQualifiedType();
			// The classifier replacement yields a different object. Attribute merging below must
			// use the returned object, and the old-to-new pair is recorded.
			if (!objectClass.equals(currentObjectClass)) {
				MDFObject beforeClassifierChange = changedMDFObject;
				changedMDFObject = MDFObjectUtil.replaceClassifier(changedMDFObject, objectClass, true, null, false,true);
				_replacedClassifiers.putReplacedClassifier(beforeClassifierChange, changedMDFObject);
				addArtifactReplaced(changedMDFObject);
			}
	
			if (binaryReader.areAttributesFollowed()) {
				handleAttributesForChangedObject(binaryReader, bridge, changedMDFObject);
			}
			
			// This runs after the attribute merge, so the changed flag the merge sets is cleared
			// again.
			if(_resetFlagsForExistingObjects)
				resetStatusFlagsForUndo(changedMDFObject, objectStatus);
		}
	}

	private void handleAttributesForChangedObject(IBinaryReader binaryReader, IMDFModelBridge<?, ?, ?> bridge,
			MDFObject changedMDFObject) throws IOException {
		Set<BinaryDeltaAttribute> newAttributes = readBelongingAttributes(binaryReader, bridge);
		Map<MDFAttributeInfo, Object> mdfAttributes = ((InternalMDFObject) changedMDFObject).mdfGetAttributes();

		// Localized values become one attribute per contained locale. Null values stay null rather
		// than the string "null", so they compare equal to a null from the delta.
		Set<BinaryDeltaAttribute> oldAttributes = mdfAttributes.entrySet().stream().collect(HashSet::new, (s, e) -> {
			Object value = e.getValue();
			if(value instanceof IMDFLocalized) {
				IMDFLocalized<?> localizedValue = (IMDFLocalized<?>) value;
				for (Locale locale : localizedValue.containedLocales()) {
					s.add(new BinaryDeltaAttribute(e.getKey().getQualifiedName(), Objects.toString(localizedValue.getValue(locale),null), MDFObjectUtil.convertToString(locale), localizedValue instanceof IMDFLocalizedSVNString));
				}
			}
			else {
				s.add(new BinaryDeltaAttribute(e.getKey().getQualifiedName(), Objects.toString(value,null)));
			}
		}, AbstractCollection::addAll);
		
		if(_revertAttributesWithEnabledAuthority) {
			changedObjectsMergingWithEnabledAuthority(changedMDFObject, newAttributes, oldAttributes, bridge);
		} else {
			changedObjectsMerging(changedMDFObject, newAttributes, oldAttributes, bridge);
		}
	}

	/**
	 * Checks if the connected database supports DynamicLoad and therefore the
	 * object which is not present locally might be in the database.
	 * 
	 * @param bridge
	 *            the model bridge
	 * @return true if the database might offer the non existing MDFObject, else
	 *         false
	 */
	private static boolean isDynamicLoadSupported(IMDFModelBridge<?, ?, ?> bridge) {
		IModelAccessSupportKnowledge databaseSupportKnowledge = bridge.getGenericExtend().getDB().getDatabaseSupportKnowledge();
		// Without support knowledge, dynamic load is treated as unsupported.
		if (databaseSupportKnowledge != null) {
			return databaseSupportKnowledge.isDynamicLoadSupported();
		}
		return false;
	}

	private boolean handleAddedObject(IBinaryReader gis, IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment,
			MDFDeltamodel deltaModel, boolean calledFromHandleChangedObject)
					throws IOException, GModelBridgeException, MDFLocalTypeChangeException {
		if (!calledFromHandleChangedObject)
			gis.readObjectInfo();

		// The ignore check and lookups use the remapped XMIID, while the reader keeps the delta's
		// name.
		String xmiid = findCorrectMIIDIfChanged(gis.getObjectName());
		if (_ignoredObjects.contains(xmiid)) {
			gis.navigateToNextObject();
			return true;
		}

		MDFOutermostPackage outermostPackage = bridge.getGenericExtend();
		MDFObject elementByXmiId = outermostPackage.getElementByXmiId(xmiid);
		
		// This is the only false result. It lets the caller merge the existing element as a change
		// instead.
		if (calledFromHandleChangedObject && _acceptIdenticalObjectsInMultipleDeltas && (elementByXmiId != null)) {
			return false;
		}

		// The existing element is kept and its XMIID is ignored for the rest of the
		// transformation. Invisible reuse is cleared unless the delta's flags contain 2097152.
		if (_ignoreExistingObjects && elementByXmiId != null) {
			_ignoredObjects.add(xmiid);
			if (((GMDObject) elementByXmiId).hasInvisibleReuse() && !ObjectStatusFlagsUtil
					.containsFlags(gis.getObjectStatusFlags(), 2097152)) {
				((GMDObject) elementByXmiId).setInvisibleReuse(false);
			}
			gis.navigateToNextObject();
			return true;
		}

		String uuid = gis.getUuid();

		// The object is created before the lookup. It is deleted again if an element with the same
		// UUID and XMIID already exists.
		MDFObject addedMDFObject = bridge.createMDFObjectByName(gis.getObjectClass());

		MDFObject oldRemovedMDFObject = getArtifactByUuidResolvingDependentArtifacts(bridge.getGenericExtend(), gis.getUuid(), deltaModel);
		// An element found under the same UUID but another XMIID is detached and deleted, then
		// re-added as the new object.
		if (oldRemovedMDFObject != null) {
			/* current xmiIDs might differ from new xmiIDs before the actual replacement of the artifacts was done.
			 * so make sure to not delete and readd the object because of the changed xmiIDs 
			 * if it is not necessary or if it is locked by the current user
			 */
			if (oldRemovedMDFObject.getXMIID().equals(xmiid)) {
				/* the replacedElement already exists and the newly created object is not needed anymore */
				addedMDFObject.mdfDeleteInContext();
				
				// The surplus new object is already deleted. Skipping here leaves the locked
				// element unchanged.
				if (_mergeObjectWhenLockedByUser && isLockedByCurrentUser(oldRemovedMDFObject)) {
					gis.navigateToNextObject();
					return true;
				}
				
				MDFObject replacedMDFObject;
				
				if (!oldRemovedMDFObject.getClass().equals(addedMDFObject.getClass())) {
					// replace the mdf object if not of the right type
					replacedMDFObject = MDFObjectUtil.replaceClassifier(oldRemovedMDFObject, addedMDFObject.mdfGetQualifiedType(),true, null, true, true);
				} 
				else {
					replacedMDFObject = oldRemovedMDFObject;
				}
					
				if (gis.areAttributesFollowed()) {
					Set<BinaryDeltaAttribute> newAttributes = readBelongingAttributes(gis, bridge);
					Map<MDFAttributeInfo, Object> mdfAttributes = ((InternalMDFObject) replacedMDFObject).mdfGetAttributes();

					Set<BinaryDeltaAttribute> oldAttributes = mdfAttributes.entrySet().stream().collect(HashSet::new, (s, e) -> {
						Object value = e.getValue();
						if(value instanceof IMDFLocalized) {
							IMDFLocalized<?> localizedValue = (IMDFLocalized<?>) value;
							for (Locale locale : localizedValue.containedLocales()) {
								s.add(new BinaryDeltaAttribute(e.getKey().getQualifiedName(), Objects.toString(localizedValue.getValue(locale),null), MDFObjectUtil.convertToString(locale), localizedValue instanceof IMDFLocalizedSVNString));
							}
						}
						else {
							s.add(new BinaryDeltaAttribute(e.getKey().getQualifiedName(), Objects.toString(value,null)));
						}
					}, AbstractCollection::addAll);

					changedObjectsMerging(replacedMDFObject, newAttributes, oldAttributes, bridge);
				}
				// A reused element is still recorded as created.
				deltaModel.addToCreatedObjectsCollection(uuid);
				
				if(_resetFlagsForExistingObjects) {
					int statusFlag = gis.getObjectStatusFlags();
					resetStatusFlagsForUndo(replacedMDFObject, statusFlag);
				}
				
				addArtifactReplacedNew(replacedMDFObject);
				_replacedArtifacts.addChangedOrAddedObject(replacedMDFObject.getXMIID());
				
				return true;
			}
			else {
				((InternalMDFObject)oldRemovedMDFObject).mdfDetach();
				oldRemovedMDFObject.mdfDeleteInContext();
			}
		}

		// XMIID priority is: the removed object's XMIID with this UUID, then an already remapped
		// XMIID, then a freshly generated one. The delta's name is mapped to the choice.
		if (_isGeneratingNewXMIIDs) {
			/* Reuse the XMIID of a removed object with the same UUID or the already mapped XMIID;
			 * otherwise generate a new one. */
			String newXMIID = null;
			ObjectData removedObjectData = deltaModel.getObjectDataForRemovedObject(gis.getUuid());
			if(removedObjectData!=null) {
				newXMIID = removedObjectData.getXmiid();
			} else  if (!xmiid.equals(gis.getObjectName())) {
				newXMIID = xmiid;
			} else {
				newXMIID =  addedMDFObject.mdfGenXmiId();
			}
			_bmwXMIID2NewXMIID.put(gis.getObjectName(), newXMIID);
			xmiid = newXMIID;
		} 

		((InternalMDFObject) addedMDFObject).mdfInternalSetXmiId(xmiid);

		addedMDFObject.mdfSetUUID(uuid);
		
		int statusFlag = gis.getObjectStatusFlags();
		setObjectFlags(addedMDFObject, statusFlag);
		// This is set after the delta's flags so it overrides whatever they carry.
		if (SET_RECREATION_FLAG && environment._revertWithRecreatedLocally) {
			((GMDObject)addedMDFObject).setRecreatedLocallyStatus(true);
		}

		if (gis.areAttributesFollowed()) {
			Set<BinaryDeltaAttribute> newAttributes = readBelongingAttributes(gis, bridge);
			// With no old attributes, every attribute from the delta is applied.
			Set<BinaryDeltaAttribute> oldAttributes = Collections.emptySet();

			changedObjectsMerging(addedMDFObject, newAttributes, oldAttributes, bridge);
		}
		
		addArtifactReplacedNew(addedMDFObject);
		_replacedArtifacts.addChangedOrAddedObject(addedMDFObject.getXMIID());
		_replacedArtifacts.addAddedObject(addedMDFObject.getXMIID());

		deltaModel.addToCreatedObjectsCollection(uuid);

		// An object checked out in the database but not locally is listed as implicitly checked
		// in.
		boolean isCheckedOutInDB = ObjectStatusFlagsUtil.containsFlags(statusFlag, 1024);
		boolean isCheckedOut = ObjectStatusFlagsUtil.containsFlags(statusFlag, 32);
		if (!isCheckedOut && isCheckedOutInDB)
			deltaModel.addToImplicitCheckedInObjects(uuid);

		return true;
	}

	private void setObjectFlags(MDFObject mdfObject, int flags) {
		int objectFlagsToIgnore = _revertEnvironment._objectFlagsToIgnore;
		// Bits in the ignore mask keep their local value and all other bits come from the delta.
		// With mask 0b0110, local 0b0100 and delta 0b1011, the kept bits are 0b0100, the taken
		// bits are 0b1001, and the result is 0b1101.
		int oldFlagsToKeep = ((GMDObject)mdfObject).getObjectStatusFlags() & objectFlagsToIgnore;
		int newFlagsToSet = flags & ~objectFlagsToIgnore;
		((GMDObject)mdfObject).setObjectStatusFlags(oldFlagsToKeep | newFlagsToSet);
	}
	
	private static MDFObject getArtifactByUuidResolvingDependentArtifacts(MDFOutermostPackage outermost, 
			String uuid, MDFDeltamodel delta) {
		MDFObject obj = ((IInternalMDFOutermostPackage)outermost).getLoadedUUID2MDFObject().get(uuid);
		if(obj!=null)
			return obj;
		
		// find obj by using the old uuid to transfer dep. artifacts correctly
		String oldUuid = delta.getChangedUUIDMapNewToOld().get(uuid);
		// The old UUID is tried only when neither UUID is a root UUID. Root objects must be loaded
		// under exactly the delta's UUID.
		if(oldUuid!=null && !ComposedUUIDParser.extractIsRoot(oldUuid) && !ComposedUUIDParser.extractIsRoot(uuid))
			obj = ((IInternalMDFOutermostPackage)outermost).getLoadedUUID2MDFObject().get(oldUuid);

		return obj;
	}
	
	private static void resetStatusFlagsForUndo(MDFObject obj, int flags) {
		((GMDObject)obj).setChanged(false);
		((GMDObject)obj).setNewestRevisionStatus(ObjectStatusFlagsUtil.containsFlags(flags, 64));
		((GMDObject)obj).setDBCheckoutStatus(ObjectStatusFlagsUtil.containsFlags(flags, 1024));
		((GMDObject)obj).setCheckoutStatus(ObjectStatusFlagsUtil.containsFlags(flags, 32));
	}

	private void mergeRelations(IBinaryReader binaryReader, RevertEnvironment environment,
			IInternalMDFOutermostPackage mdfOutermost, MDFDeltamodel deltaModel) {
		/* The first run through the binary delta detaches moved artifacts from their current parents,
		 * the second run merges the composite and non-composite relations. */
		ForwardRelationsIterator forwardRelationsIterator = new ForwardRelationsIterator(binaryReader, mdfOutermost.getBridge());
		while (forwardRelationsIterator.hasNext()) {
			ForwardRelationsOfOneSourceObject classifiedRelations = forwardRelationsIterator.next();
			clearParentsOfMovedArtifacts(mdfOutermost, classifiedRelations);
		}

		// A fresh iterator is built for the second pass. Every source's moved children are cleared
		// in the first pass before any composite relation is merged, whatever order the sources
		// come in.
		forwardRelationsIterator = new ForwardRelationsIterator(binaryReader, mdfOutermost.getBridge());
		while (forwardRelationsIterator.hasNext()) {
			ForwardRelationsOfOneSourceObject classifiedRelations = forwardRelationsIterator.next();
			mergeCompositeRelations(classifiedRelations, environment, mdfOutermost, deltaModel);
			mergeNonCompositeRelations(classifiedRelations, environment, mdfOutermost);
			deleteNonExistingRelations(classifiedRelations, mdfOutermost.getBridge());
		}
	}

	private void clearParentsOfMovedArtifacts(IInternalMDFOutermostPackage mdfOutermost,
			ForwardRelationsOfOneSourceObject classifiedRelations) {
		String srcXmiId = classifiedRelations._srcObjectName;
		MDFObject srcArtifact = mdfOutermost.getElementByXmiId(srcXmiId);

		Map<String, List<Pair<String, String>>> compositeTargetObjects = classifiedRelations._relNameToCompositeTargetObjects;

		for (Map.Entry<String, List<Pair<String, String>>> composite : compositeTargetObjects.entrySet()) {
			List<Pair<String, String>> value = composite.getValue();
			for (Pair<String, String> pair : value) {
				clearParentOfMovedArtifact(mdfOutermost, srcArtifact, pair);
			}
		}

		Map<String, Pair<String, String>> singleTargetObject = classifiedRelations._compositeRelNameToSingleTargetObject;
		for (Map.Entry<String, Pair<String, String>> composite : singleTargetObject.entrySet()) {
			Pair<String, String> pair = composite.getValue();
			clearParentOfMovedArtifact(mdfOutermost, srcArtifact, pair);
		}
	}
}
