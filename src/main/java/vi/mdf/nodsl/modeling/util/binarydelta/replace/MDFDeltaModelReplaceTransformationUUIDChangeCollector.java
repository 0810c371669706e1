package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class handling UUID changes that can occur multiple times for one object and therefore are
 * more difficult to handle.
 * 
 */
public class MDFDeltaModelReplaceTransformationUUIDChangeCollector
{

	/**
	 * newUUID -> oldUUID
	 */
	private final Map<String, String> _new2OldUUIDChanges = new HashMap<String, String>();

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, String> getOldUUIDbyNewUUID()
	{
		return _new2OldUUIDChanges;
	}

	/**
	 * Records the change from the old uuid of an element to the new uuid. If the change reverts an
	 * earlier change back to the uuid it came from, the earlier entry is removed; otherwise the
	 * mapping from the new to the old uuid is added.
	 */
	public void addUUIDChange(String oldUUID, String newUUID)
	{
		// Example: A->B stores B->A. A later B->A finds A under B, equal to the new UUID, so B is
		// removed and no change remains.
		String olderUUID = _new2OldUUIDChanges.get(oldUUID);

		if(newUUID.equals(olderUUID))
		{
			_new2OldUUIDChanges.remove(oldUUID);
		}
		else
		{
			_new2OldUUIDChanges.put(newUUID, oldUUID);
		}
	}

	/**
	 * Takes the changes from the {@link #_new2OldUUIDChanges internal map} and calculates one
	 * unique oldUUID - newUUID mapping
	 * 
	 * @return a map representing the unique oldUUID - newUUID mapping
	 */
	public Map<String, String> calculateOldUUIDbyNewUUIDMap()
	{
		Map<String, String> oldestUUIDbyNewUUID = new HashMap<>();
		Map<String, String> newestUUIDbyOlderUUID = new HashMap<>();

		for(Map.Entry<String, String> new2old : _new2OldUUIDChanges.entrySet())
		{
			// Chains collapse to their ends whatever the iteration order. For example, entries
			// B->A and C->B yield C->A; keys are the newest UUIDs, values the oldest.
			String olderID = removeKeyAndReturnValueOrReturnKey(oldestUUIDbyNewUUID, new2old.getValue());
			String newerID = removeKeyAndReturnValueOrReturnKey(newestUUIDbyOlderUUID, new2old.getKey());

			oldestUUIDbyNewUUID.put(newerID, olderID);
			newestUUIDbyOlderUUID.put(olderID, newerID);
		}

		return oldestUUIDbyNewUUID;
	}

	private String removeKeyAndReturnValueOrReturnKey(Map<String, String> key2Value, String key)
	{
		// A key with no stored value maps to itself, so the end of a chain is returned unchanged.
		String value = key2Value.remove(key);
		if(value == null)
		{
			return key;
		}
		return value;
	}
}
