package vi.mdf.nodsl.modeling.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Static conversions between UUID strings and MDFObjects. The resolving direction drops groups it
 * cannot fully resolve. The UUID direction keeps positions in lists of lists but skips null
 * objects.
 */
public class ConverterUtil {

	/**
	 * Resolve the list of Lists of UUIDs to a List of a List of MDFObjects.
	 * Maintain the structure of a list of lists; inner lists that cannot be fully resolved are skipped.
	 * @param outermostPackageToSearchIn
	 * 			the package to query for objects with those UUIDs
	 * @param uuidList
	 * 			the list of lists of UUID strings to convert to a list of Lists of MDFObjects
	 * @return the resulting list of lists, maintaining topology of supplied list of lists.
	 */
	public static List<List<MDFObject>> getListListMDFObject(
			MDFOutermostPackage outermostPackageToSearchIn,
			List<List<String>> uuidList) {
		List<List<MDFObject>> retVal = new ArrayList<List<MDFObject>>();
		if (uuidList == null) { 
			return retVal; 
		}
		for (List<String> list : uuidList) {
			// A null or empty inner list, or one with any unknown UUID, is dropped, so indices in
			// the result need not match uuidList. For example, [[a],[x],[b]] with x unknown gives
			// two lists.
			List<MDFObject> uuiDsForMDFObjects = getMDFObjectsForUUIDs(outermostPackageToSearchIn, list);
			if (uuiDsForMDFObjects == null || uuiDsForMDFObjects.size() == 0) { 
				continue; 
			}
			retVal.add(uuiDsForMDFObjects);
		}
		return retVal;
	}

	/**
	 * Returns a List<MDFObject> for the supplied List<String> uuidList of MDFObject UUIDs
	 * @param outermostPackage
	 * 			the package used to search for MDFObjects
	 * @param uuidCollection
	 * 			List of UUIDs (Strings) to be converted to a List of MDFObjects
	 * @return a List of MDFObjects resolved for the supplied list of UUIDs.
	 * 		   List is empty if the supplied uuidList is null; null if any UUID has no corresponding object.
	 */
	public static List<MDFObject> getMDFObjectsForUUIDs(
			MDFOutermostPackage outermostPackage,
			List<String> uuidCollection) {
		if (uuidCollection == null) {
			return new ArrayList<MDFObject>();
		}
		// Sized to the input, because every element is either added or the whole result is
		// discarded.
		List<MDFObject> retVal = new ArrayList<MDFObject>(uuidCollection.size());
		for (String uuid : uuidCollection) {
			// outermostPackage is only used when the list has elements, so a null package fails
			// only on a non-empty list.
			MDFObject elementByUUID = outermostPackage.getElementByUUID(uuid);
			if (elementByUUID == null) {
				// A single unresolved UUID discards the whole list; partial results are never
				// returned.
				return null;
			}
			retVal.add(elementByUUID);
		}
		return retVal;
	}

	/**
	 * Resolves all MDFObjects in the supplied List of Lists of MDFObjects to UUIDs. 
	 * Maintains the list of lists structure of the supplied list
	 * @param matches
	 * 			the List of Lists of MDFObjects
	 * @return the corresponding List of UUIDs.
	 */
	public static List<List<String>> getListListString(
			final List<List<MDFObject>> matches) {
		List<List<String>> retVal = new ArrayList<List<String>>();
		if (matches == null){ 
			return retVal; 
		}
		for (List<MDFObject> list : matches) {
			// Unlike getListListMDFObject, empty results are kept here, so positions match the
			// input. A null inner list becomes an empty list.
			List<String> uuiDsForMDFObjects = getUUIDsForMDFObjects(list);
			retVal.add(uuiDsForMDFObjects);
		}
		return retVal;
	}

	/**
	 * Resolves the supplied List<MDFObject> to UUIDs
	 * @param uuidCollection
	 * 			the List of MDFObjects
	 * @return the corresponding List of UUIDs
	 */
	public static List<String> getUUIDsForMDFObjects(
			final Collection<? extends RefObject> uuidCollection) {
		if (uuidCollection == null) {
			return new ArrayList<String>();
        }
		List<String> uuidList = new ArrayList<String>(uuidCollection.size());
        for (RefObject refObject : uuidCollection) {
			// Null entries are skipped, so the result can be shorter than the input and positions
			// can shift.
			if (refObject != null) {
				uuidList.add(refObject.getUUID());
			}
		}
        return uuidList;
	}
	
	public static Collection<String> getElementNameCollection(
			final Collection<MDFObject> matches) {
		ElementNameStringMDFObjectIdentifierProvider nameProvider = new ElementNameStringMDFObjectIdentifierProvider();
        StringMdfCollectionConverter stringMdfCollectionConverter = 
        	new StringMdfCollectionConverter(matches, nameProvider);
        Collection<String> convert = stringMdfCollectionConverter.convert();
		return convert;
	}
	
	/**
	 * Converts the supplied Map<String, List<String>> UUID Map into a Map<String, List<MDFObject>> of resolved MDFObjects
	 * @param outermostPackageToSearchIn
	 * 			the package used to resolve the UUIDs of the supplied map
	 * @param allMatcherResultsMap
	 * 			the map of keys and UUIDs
	 * @return the resolved map
	 */
	public static Map<String, List<MDFObject>> getMapListMDFObject(
			MDFOutermostPackage outermostPackageToSearchIn,
			Map<String, List<String>> allMatcherResultsMap) {
		Map<String, List<MDFObject>> retVal = new HashMap<String, List<MDFObject>>();
		if (allMatcherResultsMap == null){ 
			return retVal; 
		}
		Iterator<Entry<String, List<String>>> iterator = allMatcherResultsMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, List<String>> entry = iterator.next();
			List<String> uuiDsForMDFObjects = entry.getValue();
			List<MDFObject> mdfObjects = getMDFObjectsForUUIDs(outermostPackageToSearchIn, uuiDsForMDFObjects);
			// Keys whose list is null, empty or has any unknown UUID are left out. The result is a
			// HashMap, so key order is not kept.
			if (mdfObjects == null || mdfObjects.size() == 0) { 
				continue; 
			}
			retVal.put(entry.getKey(), mdfObjects);
		}
		return retVal;
	}

	/**
	 * Resolves the supplied Map<String, List<MDFObject>> to a Map<String, List<String>> of UUIDs.
	 * @param matches
	 * 		the map
	 * @return the resolved map
	 */
	public static Map<String, List<String>> getMapListString(
			final Map<String, List<MDFObject>> matches) {
		Map<String, List<String>> retVal = new HashMap<String, List<String>>();
		if (matches == null){ return retVal; }
		Iterator<Entry<String, List<MDFObject>>> iterator = matches.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, List<MDFObject>> entry = iterator.next();
			List<MDFObject> mdfObjects = entry.getValue();
			List<String> uuiDsForMDFObjects = getUUIDsForMDFObjects(mdfObjects);
			// Keys whose list is null, empty or holds only nulls are left out. getListListString
			// keeps such empty lists instead.
			if (uuiDsForMDFObjects == null || uuiDsForMDFObjects.size() == 0) { 
				continue; 
			}
			retVal.put(entry.getKey(), uuiDsForMDFObjects);
		}
		return retVal;
	}
}
