package vi.mdf.nodsl.modeling.util.modification;

import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * A utility class.
 *
 */
public class GModelLockUtility
{
	/**
	 * @param objects {@link RefObject}
	 * @return List of elements and corresponding composite
	 */
	public static List<RefObject> addElementsAndImmediateCompositeToLockList(Collection<RefObject> objects)
	{
		// This is a set, so each object appears once. The returned list follows the set's
		// iteration order, not the input order.
		Collection<MDFObject> elementsToLock = new HashSet<>();
		for (RefObject element : objects)
		{
			if (isNotLocked(element))
			{
				if (!elementsToLock.contains(element))
				{
					// The cast requires every input to be an MDFObject; any other RefObject throws
					// ClassCastException.
					elementsToLock.add((MDFObject) element);
				}
			}
			// The parent is considered even when the element itself needs no lock. Only the
			// parent's own state decides whether it is added.
			addImmediateCompositeToLockList(elementsToLock, (MDFObject) element);
		}
		return new ArrayList<>(elementsToLock);
	}

	/**
	 * Central operation that determines objects to be locked/shared-locked for a delete-operation.
	 *
	 * @param objectsToDelete root objects, i.e. objects that shall be deleted.
	 * @return List of objects to be locked
	 */
	@Deprecated
	public static List<RefObject> fillElementsForDeleteOperationToLockList(Collection<MDFObject> objectsToDelete)
	{
		Collection<MDFObject> elementsToLock = new HashSet<>();
		// Shared-lock candidates are gathered but then dropped; only exclusive locks are returned.
		Collection<MDFObject> elementsToSharedLock = new HashSet<>();
		for (RefObject element : objectsToDelete)
		{
			if (isNotLocked(element))
			{
				if (!elementsToLock.contains(element))
				{
					elementsToLock.add((MDFObject) element);
				}
			}
			addImmediateCompositeToLockList(elementsToLock, (MDFObject) element);
			addStarStartRelationsToLockList(elementsToLock, elementsToSharedLock, (MDFObject) element, true);
		}
		return new ArrayList<>(elementsToLock);
	}

	/**
	 * Central operation that determines objects to be locked/shared-locked for a delete-operation.
	 *
	 * @param objectsToDelete root objects, i.e. objects that shall be deleted.
	 *            Must be the original targets of an edit operation to be able to check for their values.
	 * @param elementsToLock {@link Collection}
	 * @param elementsToSharedLock {@link Collection}
	 */
	public static void fillElementsForDeleteOperationToLockList(Collection<MDFObject> objectsToDelete,
			Collection<MDFObject> elementsToLock, Collection<MDFObject> elementsToSharedLock)
	{
		// Unlike the deprecated overload, this does not add the immediate composite. Results go
		// into the caller's collections, which may already hold entries.
		for (MDFObject element : objectsToDelete)
		{
			if (isNotLocked(element))
			{
				if (!elementsToLock.contains(element))
				{
					elementsToLock.add(element);
				}
			}
			addStarStartRelationsToLockList(elementsToLock, elementsToSharedLock, element, true);
		}
	}

	/**
	 * @param elementsToLock {@link Collection}
	 * @param elementsToSharedLock {@link Collection}
	 * @param theStartObject start from this object
	 * @param startObjectToBeRemoved true in case of delete, otherwise false
	 */
	private static void addStarStartRelationsToLockList(Collection<MDFObject> elementsToLock,
			Collection<MDFObject> elementsToSharedLock, MDFObject theStartObject,
			boolean startObjectToBeRemoved)
	{
		// A removed or null start object contributes no references.
		if (theStartObject == null || theStartObject.refIsRemoved())
		{
			return;
		}

		MDFObject current = theStartObject;
		Map<?, ?> references = new HashMap<>();
		// The map is filled with role name to value, where a value is either a single object or a
		// collection.
		current.mdfGetReferences(references);

		for (Object name : references.entrySet())
		{
			@SuppressWarnings("rawtypes")
			Map.Entry entry = (Map.Entry) name;
			Object ref = entry.getValue();
			if (ref != null)
			{
				// The role key is shortened before lock detection, which expects the short role
				// name.
				String rolename = MDFObjectUtil.shortenName((String) entry.getKey());

				if (ref instanceof MDFObject)
				{
					EnumSet<MDFAccessUtility.Lock> necessaryLocks = MDFAccessUtility.detectAllNecessaryLocks(current, (MDFObject) ref, rolename);
					// An exclusive target lock takes precedence. A target is shared-locked only
					// when it needs no exclusive lock for this reference, though another reference
					// may still put the same object in both collections.
					if (necessaryLocks.contains(MDFAccessUtility.Lock.TARGET))
					{
						// Targets are added without the isNotLocked filter, so new or already
						// locked objects can appear here.
						elementsToLock.add((MDFObject) ref);
					}
					else
					{
						if (necessaryLocks.contains(MDFAccessUtility.Lock.TARGET_SHARED))
						{
							elementsToSharedLock.add((MDFObject) ref);
						}
					}
				}
				else
				{
					if (ref instanceof Collection)
					{
						for (Object element : (Collection<?>) ref)
						{
							// Every collection element must be an MDFObject, or the cast fails.
							EnumSet<MDFAccessUtility.Lock> necessaryLocks = MDFAccessUtility.detectAllNecessaryLocks(current, (MDFObject) element, rolename);
							if (necessaryLocks.contains(MDFAccessUtility.Lock.TARGET))
							{
								elementsToLock.add((MDFObject) element);
							}
							else
							{
								if (necessaryLocks.contains(MDFAccessUtility.Lock.TARGET_SHARED))
								{
									elementsToSharedLock.add((MDFObject) element);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * @param elementsToCheckOut List of elements to lock
	 * @param element {@link MDFObject}
	 */
	private static void addImmediateCompositeToLockList(Collection<MDFObject> elementsToCheckOut,
			MDFObject element)
	{
		MDFObject parent = (MDFObject) element.refImmediateComposite();
		if (parent != null)
		{
			if (isNotLocked(parent) && !(elementsToCheckOut.contains(parent)))
			{
				elementsToCheckOut.add(parent);
			}
		}
	}

	/**
	 * @param element {@link RefObject}
	 * @return true if element is not locked
	 */
	public static boolean isNotLocked(RefObject element)
	{
		// An object needs locking only if it still exists, was not created in this session, and is
		// not already locked by the current user. For example, a newly created object yields
		// false.
		return !element.refIsRemoved() && !element.refIsNewObject() && !element.refIsLockedByCurrentUser();
	}

	/**
	 * Method to determine which objects have to be locked in case of editing relations.
	 *
	 * @param aSourceElement Element whose reference should be modified
	 * @param roleName String roleName of relation to modify
	 * @return <code>List</code> of RefObject that must be locked by current context
	 */
	public static List<RefObject> getObjectsToLock(MDFObject aSourceElement, String roleName)
	{
		List<MDFObject> anyTargetObject = new ArrayList<>();
		// An empty target list makes the shared overload use detection by role only.
		return getObjectsToLock(aSourceElement, anyTargetObject, roleName);
	}

	public static List<RefObject> getObjectsToLock(MDFObject aSourceElement, MDFObject aTargetObject,
			String roleName)
	{
		List<MDFObject> anyTargetObject = new ArrayList<>();
		if (aTargetObject != null)
		{
			anyTargetObject.add(aTargetObject);
		}
		return getObjectsToLock(aSourceElement, anyTargetObject, roleName);
	}

	public static List<RefObject> getObjectsToLock(MDFObject aSourceElement, List<MDFObject> aTargetObjects,
			String roleName)
	{
		List<RefObject> objectsToLock = new ArrayList<>();
		EnumSet<MDFAccessUtility.Lock> necessaryLocks;
		if (!aTargetObjects.isEmpty())
		{
			// quite ok to take one of the objects as the same roleName and multiplicity is to be used.
			necessaryLocks = MDFAccessUtility.detectAllNecessaryLocks(aSourceElement, aTargetObjects.get(0), roleName);
		}
		else
		{
			// With no targets, a TARGET result adds nothing, because the target list is empty.
			necessaryLocks = MDFAccessUtility.detectAllNecessaryLocks(aSourceElement, roleName);
		}

		// The source comes first, then the targets. The list is empty when no lock is required.
		// Targets are not filtered by isNotLocked.
		if (necessaryLocks.contains(MDFAccessUtility.Lock.SOURCE))
		{
			objectsToLock.add(aSourceElement);
		}
		if (necessaryLocks.contains(MDFAccessUtility.Lock.TARGET))
		{
			objectsToLock.addAll(aTargetObjects);
		}
		return objectsToLock;
	}
}
