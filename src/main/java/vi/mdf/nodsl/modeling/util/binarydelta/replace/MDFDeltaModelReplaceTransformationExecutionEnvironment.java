package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.mdf.mmregistry.IDeltaModelReplaceTransformationTypeOfContainerProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vi.mdf.nodsl.modeling.util.binarydelta.listener.LostRelation;

/**
 * Container for information collected from xml analysis and during deltamodel replace
 * transformation
 */
public class MDFDeltaModelReplaceTransformationExecutionEnvironment
{

	/**
	 * See {@link #isRedirectMissingTypesToExisting()}
	 */
	private boolean _redirectMissingTypesToExisting;
	/**
	 * All information about TypeEnd's that needs to be reconnected at the end of the import.
	 */
	private final List<ReplaceOpenAssociationInformation> _potentialLostTypeEndRelations = new ArrayList<ReplaceOpenAssociationInformation>();
	/**
	 * Created during import process:
	 * 
	 * <pre>
	 * - elements che denen bereits im Ziel ein anderes Objekt gleiche UUID hat
	 * - Submodel Elements die nicht uebernommen wurden
	 * - Abhengige BlockInstances
	 * - external blocks in internal blocks
	 * </pre>
	 */
	private final Set<String> _forcedNewXMIIds = new HashSet<String>();
	/**
	 * To detect lost relations in the replace transformation LostRelations will be used. If a
	 * relation is to be transformed and an element with same xmiid and different metaclass is
	 * existing in the target model and is not to be deleted / replaced in the deltamodel the
	 * metaclass conflict would be resolved after and lost relations will be registered.
	 * 
	 * <pre>
	 * LostRelations are
	 * - junction edges
	 * - signalreceptions
	 * - signalrealizations
	 * </pre>
	 */
	private final List<LostRelation> _lostRelationsBecauseOfMetaClassConflict = new ArrayList<>();
	/**
	 * During the creation process of the new uuid map objects will be collected, that have a new
	 * version. The version is tracked in the modification bit of the uuid table in the xml so one
	 * uuid can have one entry only. The updated objects are returned during replace, updated remote
	 * update etc.
	 */
	private final Set<String> _versionChangedUUIDs = new HashSet<>();

	/**
	 * The UUIDChangeCollector collects the changes in the UUID map so the unique mapping from oldID
	 * to newID, while the created map only contains the newIDs.
	 */
	private final MDFDeltaModelReplaceTransformationUUIDChangeCollector _uuidChangeCollector = new MDFDeltaModelReplaceTransformationUUIDChangeCollector();

	/**
	 * For all new XMIID-objects (also those not created under the root) the mapping from the
	 * original to the new xmi id
	 */
	private final Map<String, String> _originalToBmwXmiId = new HashMap<>();

	/**
	 * This is null until setAdditionalArtifactsContainer is called.
	 */
	private IDeltaModelReplaceTransformationTypeOfContainerProvider.AdditionalArtifactsContainer _additionalArtifactsContainer;

	/**
	 * Only applies to external packagees. If existing types are missing in the target try to
	 * connect them to existing ones
	 * 
	 * @return <code>true</code> missing types are redirected, otherwise <code>false</code>
	 */
	public boolean isRedirectMissingTypesToExisting()
	{
		return _redirectMissingTypesToExisting;
	}

	public void setRedirectMissingTypesToExisting(boolean redirectMissingTypesToExisting)
	{
		this._redirectMissingTypesToExisting = redirectMissingTypesToExisting;
	}

	/**
	 * These getters return the live collections, so callers' changes affect this environment. The
	 * lists keep duplicates and insertion order.
	 */
	public List<ReplaceOpenAssociationInformation> getPotentialLostTypeEndRelations()
	{
		return _potentialLostTypeEndRelations;
	}

	public Set<String> getForcedNewXMIIds()
	{
		return _forcedNewXMIIds;
	}

	public List<LostRelation> getLostRelationsBecauseOfMetaClassConflict()
	{
		return _lostRelationsBecauseOfMetaClassConflict;
	}

	public Set<String> getVersionChangedUUIDs()
	{
		return _versionChangedUUIDs;
	}

	public void addLostRelationsBecauseOfMetaClassConflict(LostRelation lostRelation)
	{
		_lostRelationsBecauseOfMetaClassConflict.add(lostRelation);
	}

	public void addPotentialLostTypeEndRelation(ReplaceOpenAssociationInformation externalOpenAssociationInfo)
	{
		_potentialLostTypeEndRelations.add(externalOpenAssociationInfo);
	}

	/**
	 * The set ignores an xmi id that is already present.
	 */
	public void addForcedNewXMIId(String xmiid)
	{
		_forcedNewXMIIds.add(xmiid);
	}

	/**
	 * Set-backed, so each UUID is recorded once however often its version changes.
	 */
	public void addVersionChangedUUID(String uuid)
	{
		_versionChangedUUIDs.add(uuid);
	}

	public IDeltaModelReplaceTransformationTypeOfContainerProvider.AdditionalArtifactsContainer getAdditionalArtifactsContainer()
	{
		return _additionalArtifactsContainer;
	}

	public void setAdditionalArtifactsContainer(
			IDeltaModelReplaceTransformationTypeOfContainerProvider.AdditionalArtifactsContainer additionalArtifactsContainer)
	{
		this._additionalArtifactsContainer = additionalArtifactsContainer;
	}

	/**
	 * Chained and reverted changes are resolved only in calculateOldUUIDbyNewUUIDMap.
	 */
	public void addUUIDChange(String oldUUID, String newUUID)
	{
		_uuidChangeCollector.addUUIDChange(oldUUID, newUUID);
	}

	/**
	 * Takes the changes from the
	 * {@link MDFDeltaModelReplaceTransformationExecutionEnvironment#_uuidChangeCollector
	 * UUIDChangeCollector} and calculates from all the changes one oldUUID - newUUID mapping
	 * 
	 * @return a map representing the unique oldUUID - newUUID mapping
	 */
	public Map<String, String> calculateOldUUIDbyNewUUIDMap()
	{
		return _uuidChangeCollector.calculateOldUUIDbyNewUUIDMap();
	}

	/**
	 * Adds the change of the xmi id to a collection used when resolving later to associations
	 */
	public void addXmiIdChange(String oldXMIID, String newXMIID)
	{
		// A later change for the same old xmi id replaces the earlier entry. Unlike UUID changes,
		// chains are not resolved here.
		_originalToBmwXmiId.put(oldXMIID, newXMIID);
	}

	public Map<String, String> getOriginalToBmwXmiId()
	{
		return _originalToBmwXmiId;
	}

}
