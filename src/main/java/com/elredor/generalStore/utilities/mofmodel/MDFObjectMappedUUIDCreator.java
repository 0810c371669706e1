package com.elredor.generalStore.utilities.mofmodel;

import aquintos.core.mm.container.MContainerType;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.UUIDFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 *  create one new UUID mapping that can be used to replace old UUIDs in many ComposedUUIDs.
 *
 */
public class MDFObjectMappedUUIDCreator {
	/**
	 * The map lives for the whole instance, so one old UUID always maps to the same new UUID
	 * across all containers and references.
	 */
	private final Map<String, String> _newUUIDByOldUUID = new HashMap<>();
	
	/**
	 * Create new UUIDs for the content of this container. Because we have Changed all UUIDs we also set the branches and revision to completely
	 * detach from the old ones. This is performed with a new branch created for this purpose.
	 * 
	 * <b>You MUST use this method to create all PkPs that are new to this repository!</b>
	 * 
	 * @param outermostPackage
	 * @param containerTypes
	 */
	public void createNewUUIDsForGivenContainerTypesKeepingRevision(final MDFOutermostPackage outermostPackage, final Collection<MContainerType<?>> containerTypes) {
		for(MContainerType<?> containerType : containerTypes){
			// The container is re-registered only after its branch, revision and UUIDs have been
			// changed.
			outermostPackage.removeReusableContainer(containerType);
			
			final String oldBranch = containerType.mdfGetBranch();
			final String newBranch = getNewUUID(oldBranch);
			// The new branch gets the display name of the old branch.
			outermostPackage.addBranchUuid2Name(newBranch, outermostPackage.getBranchName(oldBranch));
			
			final String originalRevision = containerType.mdfGetRevision();
			final String oldObjectId = containerType.mdfGetObjectUUID();
			final String newObjectId = getNewUUID(oldObjectId);
			
			// Only the object UUID and branch are replaced; the original revision is kept.
			final ComposedUUID composedUUID = new ComposedUUID(null, newObjectId, true, originalRevision, newBranch, -1);
			containerType.mdfSetBranch(composedUUID.getBranchUUID());
			containerType.mdfSetRevision(composedUUID.getRevision());
			
			containerType.mdfUpdateUUIDForContainerType(composedUUID.toString(), true, true, (oldUUID) -> getNewUUID(oldUUID));
			outermostPackage.addReusableContainer(containerType);
		}
	}
	
	private String getNewUUID(final String oldUUID) {
		// A UUID is created only for an old UUID not seen before by this instance.
		return _newUUIDByOldUUID.computeIfAbsent(oldUUID, (key) -> UUIDFactory.createUUID());
	}
}
