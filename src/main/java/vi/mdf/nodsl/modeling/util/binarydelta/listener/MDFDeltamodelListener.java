/*
 * Records model edits into a binary delta model held as shared state from construction. The
 * delete, attribute, relation and create handlers first pass the change to the superclass, which
 * was given a strategy that only sets the changed flag. Unless the change came from undo, redo or
 * dynamic unload, they then write created, changed and deleted UUIDs, UUID renames and changed
 * branches into the delta model. handleChange sorts attribute and relation changes by attribute
 * kind. setToChanged sends marking through internalSetToChanged only when the outermost package is
 * not in a trusted model change, and context mapping events fill the delta model's context
 * replacement table.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.listener;

import aquintos.core.mm.container.MDFAttributeChange;
import aquintos.core.mm.container.MDFBranchChange;
import aquintos.core.mm.container.MDFContextMappingChange;
import aquintos.core.mm.container.MDFCreateChange;
import aquintos.core.mm.container.MDFDeleteChange;
import aquintos.core.mm.container.MDFObjectFlagChange;
import aquintos.core.mm.container.MDFRelationChange;
import aquintos.deltamodel.IDeltaModel;
import aquintos.deltamodel.ObjectData;
import aquintos.log.Log;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Map;
import java.util.Set;

import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.event.MDFContextMappingEvent;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltamodel;

public class MDFDeltamodelListener extends AbstractDeltaModelListener 
{
	/**
	 * Every recording call goes to this delta model, and getDeltaModel hands it out.
	 */
	private MDFDeltamodel _deltaModel;
	/**
	 * When true, handleChange and handleCreate trace the UUIDs of changed and created objects
	 * through Log.
	 */
	private static boolean DEBUG = false;	
		
	public MDFDeltamodelListener(MDFDeltamodel deltamodel)
	{
		// The strategy given to the superclass only sets the changed flag on GMDObject instances.
		super (new MarkObjectChangedStrategy ());
		_deltaModel = deltamodel;
	}	
		
	public void handleDelete(Object triggeringContainer, MDFDeleteChange<Object> change)
	{
		// Dynamic unload returns before the superclass sees the change, so unloading neither marks
		// nor records anything.
		if (change._causedByDynamicUnload)
			return;
		
		super.handleDelete(triggeringContainer, change);
		
		// A deletion is recorded only when both UUID and XMI id are present; undo and redo are
		// skipped so that replaying history does not add entries again.
		if (isEnabled() && !change._causedByRedo && !change._causedByUndo && change._uuid != null && change._xmiid != null)
			_deltaModel.addToDeletedObjects(new ObjectData(change._uuid, change._xmiid, change._disabledCheckAccess));
	}
	
	public void handleAttributeChange(Object triggeringContainer, MDFAttributeChange<Object> change)
	{		
		if (change._causedByDynamicUnload)
			return;
		
		super.handleAttributeChange(triggeringContainer, change);
		if (isEnabled() && !change._causedByRedo && !change._causedByUndo)
			handleChange(change._source, change.getAttributeKind(), change._oldValue, change._newValue, change._disabledCheckAccess);
			
	} 	
	
	public void handleRelationChange(Object triggeringContainer, MDFRelationChange<Object> change)
	{		
		if (change._causedByDynamicUnload)
			return;
		
		super.handleRelationChange(triggeringContainer, change);
		if (isEnabled() && !change._causedByRedo && !change._causedByUndo)
		{
			// Relation changes pass a null attribute kind, so handleChange takes its last branch
			// and marks the source as changed.
			handleChange(change._source, null, change._oldOpposite, change._newOpposite, change._disabledCheckAccess);
		
			// a relation change affects both adjacent objects, so the opposite is marked as changed as well
			if (change._oldOpposite != null)
				setToChanged((GMDObject)change._oldOpposite, true);
			else if (change._newOpposite != null)
				setToChanged((GMDObject)change._newOpposite, true);								
		}		
	} 	
	
	/**
	 * Branches on the attribute kind: UUID writes, XMI id writes, and everything else, which
	 * includes relation changes with a null kind.
	 */
	private void handleChange(MDFObject source, AttributeKind attributeKind, Object oldValue, Object newValue, boolean disabledCheckAccess)
	{
		GMDObject mdObject = (GMDObject)source;
		if (disabledCheckAccess)
			mdObject.setDisabledCheckAccessStatus(true);
			
		if (attributeKind == AttributeKindEnum.UUID_ATTRIBUTE) // Changing of a UUID mustn't be recorded (except creating of it)
		{
			// A UUID that is cleared (new value null) matches neither case below and records
			// nothing.
			String oldUUID = (String)oldValue;
			String newUUID = (String)newValue;
			if (oldUUID == null && newUUID != null) // this UUID was newly written
			{
				_deltaModel.addToCreatedObjectsCollection(newUUID);
			}
			else if (oldUUID != null && newUUID != null) // an existing UUID was replaced
			{
				// The new branch is recorded as a changed variant only when its branch part
				// differs from the old UUID's and the outermost package knows a name for it.
				String branchId = ComposedUUIDParser.extractBranchUUID(newUUID);
				String oldBranchId = ComposedUUIDParser.extractBranchUUID(oldUUID);
				if (branchId != null && !branchId.equals(oldBranchId))
				{
					String branchName = source.mdfGetOutermostPackage().getBranchName(branchId);
					if (branchName != null)
						_deltaModel.addToChangedVariants(branchId, branchName);
				}
				 
				// Equal UUIDs skip the rename bookkeeping but still reach setChanged below.
				if (!oldUUID.equals(newUUID))
				{
					_deltaModel.addChangedUUIDMap(oldUUID, newUUID);
					
					// replace the uuid of this object, if the old one is registered in the createdObjects-Collection of the deltamodel 
					_deltaModel.replaceUUIDOfChangedAndAddedObjectIfExist(oldUUID, newUUID);
					
					/* If we have an implicitCheckedInObject with the old uuid we have to replace it to register it correctly. */
					_deltaModel.replaceUUIDOfImplicitCheckedInObjectIfExist(oldUUID, newUUID);
				}
				
				// Sets the flag directly rather than through setToChanged, so the trusted-change
				// check is not applied and the UUID is not added to the changed collection.
				mdObject.setChanged(true);
			}
		}	
		else if (attributeKind == AttributeKindEnum.XMIID_ATTRIBUTE)
		{
			// Writing a non-null XMI id registers the object's UUID as created the first time; if
			// it is already registered, the object is marked changed instead. Clearing the XMI id
			// records nothing.
			if (newValue != null)
			{
				if (!_deltaModel.uuidsOfCreatedObjectsContainsKey(source.getUUID()))  //the object is not yet registered as created, so we register it
					_deltaModel.addToCreatedObjectsCollection(source.getUUID());
				else
					setToChanged(mdObject, true);
			}
		}
		else
		{
			if (DEBUG && (source.getUUID() != null))
				Log.trace("Object with uuid: " + source.getUUID() + " changed");
				
			setToChanged(mdObject, true); 		
		}	
	}			

	public void handleCreate(Object triggeringContainer, MDFCreateChange<Object> change)
	{
		if (change._causedByDynamicUnload)
			return;
		
		super.handleCreate(triggeringContainer, change);
		if (isEnabled() && !change._causedByRedo && !change._causedByUndo)
		{
			GMDObject mdObject = (GMDObject)change._source;
			MDFObject mdfObject = (MDFObject)mdObject;
			if (change._disabledCheckAccess)
				mdObject.setDisabledCheckAccessStatus(true);	
			
			String uuid = mdfObject.getUUID();
			if (DEBUG)
				Log.trace("Object with uuid: " + uuid + " created");
			// An object created with a UUID still held in the removed-object data counts as
			// changed rather than created; for example, deleting and re-creating the same UUID
			// puts it in the changed collection.
			if (_deltaModel.uuidToRemovedObjectDataContainsKey(uuid))
				setToChanged(mdObject, true);
			else
				setToChanged(mdObject, false);
			
			// map the first changed UUID of a re-use to the contextUUID of the re-use
			if (uuid != null)
			{
				// Only the first renamed re-use that is not a created object is mapped; the loop
				// then stops. Both UUIDs take the context UUID and local reuse
				// sequence of the created object.
				Set<MDFObject> reUsesOfObject = MDFObjectUtil.getReUsesOfObject(mdfObject);
				for(MDFObject object : reUsesOfObject)
				{
					String uuid2 = object.getUUID();
				
					Map<String, String> changedUUIDMapNewToOld = _deltaModel.getChangedUUIDMapNewToOld();
					// A re-use qualifies only if its UUID has an entry in the delta model's
					// new-to-old map.
					String oldUUID = changedUUIDMapNewToOld.get(uuid2);
					if (oldUUID != null)
					{
						if (!_deltaModel.getUUIDsOfCreatedObjects().contains(uuid2))  //the re-use is no created Object
						{
							String contextUUIDofReuse = ComposedUUIDParser.extractContextUUID(uuid);
							int LRSofReUse = ComposedUUIDParser.extractLocalReuseSequence(uuid);
							
							ComposedUUID parsedOldUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
							parsedOldUUID.setContextUUID(contextUUIDofReuse);
							parsedOldUUID.setLocalReuseSequence(LRSofReUse);
							
							ComposedUUID parsednewUUID = ComposedUUIDParser.parseComposedUUID(uuid2);
							parsednewUUID.setContextUUID(contextUUIDofReuse);
							parsednewUUID.setLocalReuseSequence(LRSofReUse);
							
							_deltaModel.addChangedUUIDMap(parsedOldUUID.toString(), parsednewUUID.toString());
							break;
						}
					}
				}
			}
		}
	}	
	
	protected void setToChanged(GMDObject mdObject, boolean isChanged) 
	{
		// GMDObjects that are not MDFObjects are neither marked nor recorded.
		if (mdObject instanceof MDFObject)
		{
			MDFObject mdfObject = (MDFObject)mdObject;
			// During a trusted model change nothing is marked or recorded.
			boolean trustedModelChange = ((IInternalMDFOutermostPackage)mdfObject.mdfGetOutermostPackage()).isInTrustedModelChange();
			
			if (!trustedModelChange)
				internalSetToChanged(mdObject, isChanged);
		}
	}
	
	protected void internalSetToChanged(GMDObject mdObject, boolean isChanged)
	{
		// The flag is set to true whatever isChanged says; isChanged only picks whether the UUID
		// goes to the changed or the created collection, and an object without a UUID gets only
		// the flag.
		mdObject.setChanged(true);
		MDFObject mdfObject = (MDFObject)mdObject;
		if (mdfObject.getUUID() != null)
		{
			if (isChanged)
				_deltaModel.addToChangedObjectsCollection(mdfObject.getUUID());
			else
				_deltaModel.addToCreatedObjectsCollection(mdfObject.getUUID());
		}
	}
			
	public IDeltaModel getDeltaModel() 
	{
		return _deltaModel;
	}

	public void contextMappingChanged(MDFContextMappingEvent e) 
	{
		// Added mappings add the original-to-replacement pair; removed mappings take the same pair
		// out.
		if (e.hasBeenAdded())
			_deltaModel.addToContextUUIDToReplacements(e.getOriginalContextUUID(), e.getReplacementContextUUID());
		
		else  //context-mapping was removed
			_deltaModel.removeFromContextUUIDToReplacements(e.getOriginalContextUUID(), e.getReplacementContextUUID());
	}
	
	/**
	 * Registration and deregistration with an outermost package need no action here.
	 */
	public void registered(MDFOutermostPackage outermostPackage) 
	{	
		
	}

	public void deregistered(MDFOutermostPackage outermostPackage) 
	{
		
	}

	public void handleBranch(Object triggeringContainer, MDFBranchChange<Object> mdfBranchChange) 
	{
		// Unlike the other handlers, this records the branch without checking isEnabled, undo,
		// redo or dynamic unload.
		_deltaModel.addToChangedVariants(mdfBranchChange._branchUUID, mdfBranchChange._branchName);
	}

	public void handeContextMapping(Object triggeringContainer, MDFContextMappingChange<Object> mdfContextMappingChange) 
	{
		// Records the mapping with no enabled or undo and redo filtering; this handler never
		// removes a mapping.
		_deltaModel.addToContextUUIDToReplacements(mdfContextMappingChange._originalContextUuid, mdfContextMappingChange._mappedContextUuid);
	}

	/**
	 * Object flag changes are neither marked nor recorded.
	 */
	public void handleObjectFlagChange(Object triggeringContainer, MDFObjectFlagChange<Object> mdfObjectFlagChange) 
	{
	}
}
