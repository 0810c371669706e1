package vi.mdf.nodsl.modeling.util.binarydelta;

import aquintos.deltamodel.ObjectData;
import aquintos.utilities.collections.AbstractMultiValueMap;
import aquintos.utilities.collections.MultiValueSetMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * The delta model: records which model objects were created, changed or removed, which UUIDs
 * changed (kept from the UUID the other side knows to the current one), the variants (branches)
 * and context mappings touched, the objects checked in implicitly and the checkout parent hints.
 * The listener of a model fills it while the user works, a revert fills it with what it merged,
 * and the converter writes it out as a binary delta.
 * <p>
 * The members that read or change the content are synchronized on the delta model, so a change
 * made from another thread waits while {@link #runWithLockedDeltaModel(Callable)} runs. The
 * getters return unmodifiable views of the live collections, except
 * {@link #getContextUUIDToReplacements()}, which returns the live map.
 * </p>
 */
public class MDFDeltamodel implements IDeltaModelVerifier
{
	/**
	 * UUIDs of the objects created since the delta model was started.
	 */
	private final Set<String> _uuidsOfCreatedObjects = new LinkedHashSet<>();
	
	/**
	 * UUIDs of the existing objects that were changed.
	 */
	private final Set<String> _uuidsOfChangedObjects = new LinkedHashSet<>();
	
	/**
	 * UUID and XMI id of each removed object, keyed by its UUID.
	 */
	private final Map<String, ObjectData> _uuidToRemovedObjectData = new LinkedHashMap<>();
	
	/**
	 * Changed UUIDs: the UUID known before the first change to the current UUID.
	 */
	private final Map<String, String> _changedUUIDMap = new LinkedHashMap<>();
	
	/**
	 * The inverse of {@link #_changedUUIDMap}: current UUID to the UUID known before.
	 */
	private final Map<String, String> _changedUUIDMapNewToOld = new HashMap<>();
	
	/**
	 * UUID to name of each variant (branch) touched; a name may be null.
	 */
	private final Map<String, String> _changedVariantsUuid2Name = new LinkedHashMap<>();
	
	/**
	 * Each original context UUID with the context UUIDs that replace it.
	 */
	private final AbstractMultiValueMap<String, String, Set<String>> _contextUUIDToReplacements = new MultiValueSetMap<>();
	
	/**
	 * UUIDs of the objects checked in implicitly.
	 */
	private final Set<String> _uuidsOfImplicitCheckedInObjects = new LinkedHashSet<>();
	
	/**
	 * Checkout parent hints: the objects whose parent has to be checked out.
	 */
	private final Set<String> _checkOutParentHints = new LinkedHashSet<>();
	
	/**
	 * Creates an empty delta model.
	 */
	public MDFDeltamodel()
	{
	}
	
	/**
	 * Returns an independent copy: the copy has collections of its own with the same content.
	 * 
	 * @return the copy
	 */
	@Override
	public synchronized MDFDeltamodel clone()
	{
		MDFDeltamodel copy = new MDFDeltamodel();
		copy._uuidsOfCreatedObjects.addAll(_uuidsOfCreatedObjects);
		copy._uuidsOfChangedObjects.addAll(_uuidsOfChangedObjects);
		copy._uuidToRemovedObjectData.putAll(_uuidToRemovedObjectData);
		copy._changedUUIDMap.putAll(_changedUUIDMap);
		copy._changedUUIDMapNewToOld.putAll(_changedUUIDMapNewToOld);
		copy._changedVariantsUuid2Name.putAll(_changedVariantsUuid2Name);
		for(Map.Entry<String, Set<String>> entry : _contextUUIDToReplacements.entrySet())
		{
			for(String replacement : entry.getValue())
			{
				copy._contextUUIDToReplacements.put(entry.getKey(), replacement);
			}
		}
		copy._uuidsOfImplicitCheckedInObjects.addAll(_uuidsOfImplicitCheckedInObjects);
		copy._checkOutParentHints.addAll(_checkOutParentHints);
		return copy;
	}
	
	/**
	 * Runs the callable while holding the lock of this delta model, so no other thread changes it
	 * meanwhile. The lock is reentrant: the callable may use the delta model itself.
	 * 
	 * @param callable
	 *            the code to run
	 * @return the result of the callable
	 * @throws Exception
	 *             whatever the callable throws
	 */
	public synchronized <T> T runWithLockedDeltaModel(Callable<T> callable) throws Exception
	{
		return callable.call();
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Drops what the cache model shows to be no change for the other side: an object created and
	 * removed again is forgotten completely; a removal of an object that exists again is dropped;
	 * a created object is not listed as changed as well, and objects that no longer exist are not
	 * listed as created or changed.
	 * </p>
	 * 
	 * @see vi.mdf.nodsl.modeling.util.binarydelta.IDeltaModelVerifier#verifyWithCacheModel(ru.novosoft.mdf.ext.MDFOutermostPackage)
	 */
	@Override
	public synchronized void verifyWithCacheModel(MDFOutermostPackage cacheModelRoot)
	{
		Iterator<Map.Entry<String, ObjectData>> removedIterator = _uuidToRemovedObjectData.entrySet().iterator();
		while(removedIterator.hasNext())
		{
			String uuid = removedIterator.next().getKey();
			MDFObject mdfObject = cacheModelRoot.getElementByUUID(uuid);
			if(mdfObject != null && !mdfObject.mdfIsRemoved())
			{
				// removed and created again: the object still exists for the other side
				removedIterator.remove();
			}
			else if(_uuidsOfCreatedObjects.remove(uuid))
			{
				// created and removed again: the other side never knew the object
				removedIterator.remove();
			}
		}
		_uuidsOfCreatedObjects.removeIf(uuid -> !existsInModel(cacheModelRoot, uuid));
		_uuidsOfChangedObjects.removeIf(uuid -> _uuidsOfCreatedObjects.contains(uuid) || !existsInModel(cacheModelRoot, uuid));
	}
	
	/**
	 * Runs {@link #verifyWithCacheModel(MDFOutermostPackage)} with the authority management of
	 * the package disabled, so objects the user cannot see are found as well.
	 * 
	 * @param cacheModelRoot
	 *            the outermost package holding the cache model
	 */
	public void verifyWithCacheModelWithAuthorityManagementDisabled(MDFOutermostPackage cacheModelRoot)
	{
		try (MDFAutoCloseable state = ((IInternalMDFOutermostPackage) cacheModelRoot).execWithAuthorityManagementDisabled())
		{
			verifyWithCacheModel(cacheModelRoot);
		}
	}
	
	private static boolean existsInModel(MDFOutermostPackage cacheModelRoot, String uuid)
	{
		MDFObject mdfObject = cacheModelRoot.getElementByUUID(uuid);
		return mdfObject != null && !mdfObject.mdfIsRemoved();
	}
	
	/**
	 * Drops the UUID changes that carry no information for the other side: changes back to the
	 * same UUID and changes of objects created in this delta model (those are written under their
	 * current UUID).
	 */
	public synchronized void cleanupChangedUUIDs()
	{
		Iterator<Map.Entry<String, String>> iterator = _changedUUIDMap.entrySet().iterator();
		while(iterator.hasNext())
		{
			Map.Entry<String, String> entry = iterator.next();
			if(entry.getKey().equals(entry.getValue()) || _uuidsOfCreatedObjects.contains(entry.getValue()))
			{
				_changedUUIDMapNewToOld.remove(entry.getValue());
				iterator.remove();
			}
		}
	}
	
	/**
	 * @return true if anything at all is recorded
	 */
	public synchronized boolean existContent()
	{
		return !_uuidsOfCreatedObjects.isEmpty() || !_uuidsOfChangedObjects.isEmpty()
		        || !_uuidToRemovedObjectData.isEmpty() || !_changedUUIDMap.isEmpty()
		        || !_changedVariantsUuid2Name.isEmpty() || !_contextUUIDToReplacements.isEmpty()
		        || !_uuidsOfImplicitCheckedInObjects.isEmpty() || !_checkOutParentHints.isEmpty();
	}
	
	// *** created objects
	
	/**
	 * Records the object with the given UUID as created. A null UUID is ignored.
	 * 
	 * @param uuid
	 *            the UUID of the created object
	 */
	public synchronized void addToCreatedObjectsCollection(String uuid)
	{
		if(uuid == null)
		{
			return;
		}
		_uuidsOfCreatedObjects.add(uuid);
	}
	
	/**
	 * Records the given object as created, under its current UUID.
	 * 
	 * @param mdfObject
	 *            the created object
	 */
	public void addToCreatedObjectsCollection(MDFObject mdfObject)
	{
		addToCreatedObjectsCollection(mdfObject.getUUID());
	}
	
	/**
	 * Records all objects with the given UUIDs as created; null UUIDs are ignored.
	 * 
	 * @param uuids
	 *            the UUIDs of the created objects
	 */
	public synchronized void addUUIDsOfCreatedObjects(Collection<String> uuids)
	{
		for(String uuid : uuids)
		{
			if(uuid != null)
			{
				_uuidsOfCreatedObjects.add(uuid);
			}
		}
	}
	
	/**
	 * @return the UUIDs of the created objects (an unmodifiable view)
	 */
	public Set<String> getUUIDsOfCreatedObjects()
	{
		return Collections.unmodifiableSet(_uuidsOfCreatedObjects);
	}
	
	/**
	 * Forgets that the object with the given UUID was created.
	 * 
	 * @param uuid
	 *            the UUID of the object
	 */
	public synchronized void removeUUIDOfCreatedObjects(String uuid)
	{
		_uuidsOfCreatedObjects.remove(uuid);
	}
	
	/**
	 * @param uuid
	 *            the UUID of an object
	 * @return true if the object with this UUID is recorded as created
	 */
	public synchronized boolean uuidsOfCreatedObjectsContainsKey(String uuid)
	{
		return _uuidsOfCreatedObjects.contains(uuid);
	}
	
	// *** changed objects
	
	/**
	 * Records the object with the given UUID as changed. A null UUID is ignored.
	 * 
	 * @param uuid
	 *            the UUID of the changed object
	 */
	public synchronized void addToChangedObjectsCollection(String uuid)
	{
		if(uuid == null)
		{
			return;
		}
		_uuidsOfChangedObjects.add(uuid);
	}
	
	/**
	 * @return the UUIDs of the changed objects (an unmodifiable view)
	 */
	public Set<String> getUUIDsOfChangedObjects()
	{
		return Collections.unmodifiableSet(_uuidsOfChangedObjects);
	}
	
	/**
	 * After a UUID change: an object recorded as created or changed under the old UUID is recorded
	 * under the new one instead.
	 * 
	 * @param oldUUID
	 *            the UUID before the change
	 * @param newUUID
	 *            the UUID after the change
	 */
	public synchronized void replaceUUIDOfChangedAndAddedObjectIfExist(String oldUUID, String newUUID)
	{
		if(_uuidsOfCreatedObjects.remove(oldUUID))
		{
			_uuidsOfCreatedObjects.add(newUUID);
		}
		if(_uuidsOfChangedObjects.remove(oldUUID))
		{
			_uuidsOfChangedObjects.add(newUUID);
		}
	}
	
	// *** removed objects
	
	/**
	 * Records the object as removed, keyed by its UUID. A removed object is no longer listed as
	 * changed.
	 * 
	 * @param objectData
	 *            UUID and XMI id of the removed object
	 */
	public synchronized void addToDeletedObjects(ObjectData objectData)
	{
		_uuidToRemovedObjectData.put(objectData.getUuid(), objectData);
		_uuidsOfChangedObjects.remove(objectData.getUuid());
	}
	
	/**
	 * @return the data of the removed objects keyed by UUID (an unmodifiable view)
	 */
	public Map<String, ObjectData> getUUIDToRemovedObjectData()
	{
		return Collections.unmodifiableMap(_uuidToRemovedObjectData);
	}
	
	/**
	 * @param uuid
	 *            the UUID of an object
	 * @return the data recorded for the removed object with this UUID, null if it is not recorded
	 *         as removed
	 */
	public synchronized ObjectData getObjectDataForRemovedObject(String uuid)
	{
		return _uuidToRemovedObjectData.get(uuid);
	}
	
	/**
	 * @param uuid
	 *            the UUID of an object
	 * @return true if the object with this UUID is recorded as removed
	 */
	public synchronized boolean uuidToRemovedObjectDataContainsKey(String uuid)
	{
		return _uuidToRemovedObjectData.containsKey(uuid);
	}
	
	// *** changed UUIDs
	
	/**
	 * Records a UUID change. Changes of one object are chained: if the old UUID is itself the
	 * result of an earlier change, that entry now leads to the new UUID, and a change back to the
	 * UUID known before drops the entry.
	 * 
	 * @param oldUUID
	 *            the UUID before the change
	 * @param newUUID
	 *            the UUID after the change
	 */
	public synchronized void addChangedUUIDMap(String oldUUID, String newUUID)
	{
		String originalUUID = _changedUUIDMapNewToOld.remove(oldUUID);
		if(originalUUID == null)
		{
			originalUUID = oldUUID;
		}
		if(originalUUID.equals(newUUID))
		{
			_changedUUIDMap.remove(originalUUID);
			return;
		}
		String previousNewUUID = _changedUUIDMap.put(originalUUID, newUUID);
		if(previousNewUUID != null && !previousNewUUID.equals(newUUID))
		{
			_changedUUIDMapNewToOld.remove(previousNewUUID);
		}
		_changedUUIDMapNewToOld.put(newUUID, originalUUID);
	}
	
	/**
	 * @return the changed UUIDs, from the UUID known before to the current one (an unmodifiable
	 *         view)
	 */
	public Map<String, String> getChangedUUIDMap()
	{
		return Collections.unmodifiableMap(_changedUUIDMap);
	}
	
	/**
	 * @return the changed UUIDs, from the current UUID to the one known before (an unmodifiable
	 *         view)
	 */
	public Map<String, String> getChangedUUIDMapNewToOld()
	{
		return Collections.unmodifiableMap(_changedUUIDMapNewToOld);
	}
	
	// *** variants
	
	/**
	 * Records a touched variant.
	 * 
	 * @param uuid
	 *            the UUID of the variant (branch)
	 * @param name
	 *            its name, may be null
	 */
	public synchronized void addToChangedVariants(String uuid, String name)
	{
		_changedVariantsUuid2Name.put(uuid, name);
	}
	
	/**
	 * Records all given variants.
	 * 
	 * @param uuid2Name
	 *            UUID to name of each variant (branch)
	 */
	public synchronized void addToChangedVariants(Map<String, String> uuid2Name)
	{
		_changedVariantsUuid2Name.putAll(uuid2Name);
	}
	
	/**
	 * @return UUID to name of the touched variants (an unmodifiable view)
	 */
	public Map<String, String> getChangedVariantsUuid2Name()
	{
		return Collections.unmodifiableMap(_changedVariantsUuid2Name);
	}
	
	// *** context replacements
	
	/**
	 * Records that the replacement context UUID replaces the original one.
	 * 
	 * @param originalContextUUID
	 *            the replaced context UUID
	 * @param replacementContextUUID
	 *            the replacing context UUID
	 */
	public synchronized void addToContextUUIDToReplacements(String originalContextUUID, String replacementContextUUID)
	{
		_contextUUIDToReplacements.put(originalContextUUID, replacementContextUUID);
	}
	
	/**
	 * Records all given context replacements.
	 * 
	 * @param contextUUIDToReplacements
	 *            each original context UUID with the context UUIDs replacing it
	 */
	public synchronized void addToContextUUIDToReplacement(Map<String, ? extends Collection<String>> contextUUIDToReplacements)
	{
		for(Map.Entry<String, ? extends Collection<String>> entry : contextUUIDToReplacements.entrySet())
		{
			for(String replacementContextUUID : entry.getValue())
			{
				_contextUUIDToReplacements.put(entry.getKey(), replacementContextUUID);
			}
		}
	}
	
	/**
	 * Forgets that the replacement context UUID replaces the original one; an original left
	 * without replacements is dropped.
	 * 
	 * @param originalContextUUID
	 *            the replaced context UUID
	 * @param replacementContextUUID
	 *            the replacing context UUID
	 */
	public synchronized void removeFromContextUUIDToReplacements(String originalContextUUID, String replacementContextUUID)
	{
		if(_contextUUIDToReplacements.containsKey(originalContextUUID))
		{
			Set<String> replacements = _contextUUIDToReplacements.get(originalContextUUID);
			replacements.remove(replacementContextUUID);
			if(replacements.isEmpty())
			{
				_contextUUIDToReplacements.remove(originalContextUUID);
			}
		}
	}
	
	/**
	 * @return each original context UUID with the context UUIDs replacing it (the live map)
	 */
	public AbstractMultiValueMap<String, String, Set<String>> getContextUUIDToReplacements()
	{
		return _contextUUIDToReplacements;
	}
	
	// *** implicit check-ins
	
	/**
	 * Records the object with the given UUID as checked in implicitly.
	 * 
	 * @param uuid
	 *            the UUID of the object
	 */
	public synchronized void addToImplicitCheckedInObjects(String uuid)
	{
		_uuidsOfImplicitCheckedInObjects.add(uuid);
	}
	
	/**
	 * @return a new set with the UUIDs of the objects checked in implicitly
	 */
	public synchronized Set<String> collectUUIDsOfImplicitCheckedInObjects()
	{
		return new HashSet<>(_uuidsOfImplicitCheckedInObjects);
	}
	
	/**
	 * After a UUID change: an object recorded as checked in implicitly under the old UUID is
	 * recorded under the new one instead.
	 * 
	 * @param oldUUID
	 *            the UUID before the change
	 * @param newUUID
	 *            the UUID after the change
	 */
	public synchronized void replaceUUIDOfImplicitCheckedInObjectIfExist(String oldUUID, String newUUID)
	{
		if(_uuidsOfImplicitCheckedInObjects.remove(oldUUID))
		{
			_uuidsOfImplicitCheckedInObjects.add(newUUID);
		}
	}
	
	// *** checkout parent hints
	
	/**
	 * Records a checkout parent hint.
	 * 
	 * @param checkoutHint
	 *            the object whose parent has to be checked out
	 */
	public synchronized void addToCheckOutParentHints(String checkoutHint)
	{
		_checkOutParentHints.add(checkoutHint);
	}
	
	/**
	 * @return the checkout parent hints (an unmodifiable view)
	 */
	public Set<String> getCheckOutParentHints()
	{
		return Collections.unmodifiableSet(_checkOutParentHints);
	}
}
