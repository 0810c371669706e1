/*
 * Creates and removes relations between model objects by name, choosing the path from the relation
 * info of the source object's metaclass: multi-valued relations are edited as collections, and
 * single-valued ones through mdfSetValue. Removal from a list first tries removal by index or by
 * equality, then falls back to matching proxies by XMI id, and logs a warning when a plain model
 * object is not found.
 */
package vi.mdf.nodsl.modeling.util;

import aquintos.log.Log;
import aquintos.mdf.AbstractMDFObjectProxy;
import aquintos.mdf.MDFObjectProxy;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import javax.jmi.reflect.OutOfBoundsException;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.InternalMDFList;

public class MDFRelationUtil {

	/**
	 * A non-negative index inserts into a list value at that position, and an index beyond the
	 * list (OutOfBoundsException) appends instead; a negative index or a non-list collection
	 * always appends.
	 */
	public static void createRelation(MDFObject sourceArtifact, Object targetArtifact, String relationName, int index) {

		MDFRelationInfo mdfGetRelationInfo = sourceArtifact.mdfGetClass().mdfGetRelationInfo(relationName);

		if (mdfGetRelationInfo.isToTargetMultiple()){

			/* if we have an ordered relation i.e. a list, handle this */
			Object mdfGetValue = sourceArtifact.mdfGetValue(relationName);
			if (index >= 0 && mdfGetValue instanceof List) {
				try {
					((List) mdfGetValue).add(index, targetArtifact);
				} catch (OutOfBoundsException e) {
					/* index exceeds list; add at end of list instead */
					((List) mdfGetValue).add(targetArtifact);
				}
			} else {
				((Collection) mdfGetValue).add(targetArtifact);
			}	
	
		} else {

			// A single-valued relation that already points at the same target, by identity, is
			// rejected with MDFRuntimeException; any other existing value is overwritten.
			if (isRelationExisting(sourceArtifact, targetArtifact, relationName)) {
				throw new MDFRuntimeException("Trying to create a relation which does already exist.");
			}
			sourceArtifact.mdfSetValue(relationName, targetArtifact);
		}

	}

	/**
	 * Compares by reference identity only, so an equal but distinct object, or a proxy for the
	 * target, does not count as existing.
	 */
	protected static boolean isRelationExisting(MDFObject sourceArtifact, Object targetArtifact, String relationName) {
		if (sourceArtifact.mdfGetValue(relationName) == targetArtifact) {
			return true;
		}
		return false;
	}

	public static void deleteRelation(MDFObject sourceArtifact, String relationName, Object targetArtifact) {

		MDFRelationInfo mdfGetRelationInfo = sourceArtifact.mdfGetClass().mdfGetRelationInfo(relationName);

		if (mdfGetRelationInfo.isToTargetMultiple()) {
			List<?> value = (List) sourceArtifact.mdfGetValue(relationName);
			// When the target is the last element by identity and the list reports no proxies,
			// visible or invisible, it is removed by index, which skips the search by equality.
			if (isLastElement(targetArtifact, value)) {
				value.remove(value.size() - 1);
			} else {
				boolean removed = value.remove(targetArtifact);
				// When nothing was removed, a plain model object is only logged, while a proxy
				// target is searched again through the internal iterator; other target types are
				// ignored.
				if (!removed) {
					if (targetArtifact instanceof MDFObject) {
						Log.warning(
								"The relation {2}: {0} -> {1} should be deleted, but is not existing in the target outermost.",
								new Object[] { sourceArtifact.getXMIID(), ((MDFObject) targetArtifact).getXMIID(), relationName });
					} else if (targetArtifact instanceof MDFObjectProxy) {
						deleteProxyValue(targetArtifact, value);
					}
				}
			}
		} else {
			deleteSingleRelation(sourceArtifact, relationName, targetArtifact);
		}
	}

	private static void deleteProxyValue(Object targetArtifact, List<?> value) {
		// Removes only the first entry that isSameArtifact accepts, then stops scanning.
		ListIterator<Object> iterator = ((InternalMDFList) value).internalListIterator();
		while (iterator.hasNext()) {
			Object next = iterator.next();
			if (isSameArtifact(next, targetArtifact)) {
				value.remove(next);
				break;
			}
		}
	}

	/**
	 * Clears the relation when it is already null, holds the target itself, or holds an object
	 * that isSameArtifact matches; a different value is left untouched.
	 */
	private static void deleteSingleRelation(MDFObject sourceArtifact, String relationName, Object targetArtifact) {
		Object mdfGetValue = sourceArtifact.mdfGetValue(relationName);
		/*
		 * Is the target artifact in the source artifact relation equal to the
		 * target artifact handed over via parameters?
		 */
		if (mdfGetValue == null || mdfGetValue == targetArtifact || isSameArtifact(mdfGetValue, targetArtifact)) {
			sourceArtifact.mdfSetValue(relationName, null);
		}
	}

	private static boolean isLastElement(Object targetArtifact, List<?> value) {
		return !(value.isEmpty()) && !(hasProxies((InternalMDFList) value))
				&& (value.get(value.size() - 1) == targetArtifact);
	}

	private static boolean hasProxies(InternalMDFList list) {

		return list.hasProxies() || list.hasInvisibleProxies();
	}

	/**
	 * A model object matches only by identity, and a proxy matches any value whose XMI id, taken
	 * from a model object or a proxy, equals its own; any other type never matches.
	 */
	private static boolean isSameArtifact(Object currentArtifact, Object artifactToRemove) {
		if (artifactToRemove instanceof MDFObject) {
			return artifactToRemove == currentArtifact;
		}

		if (artifactToRemove instanceof AbstractMDFObjectProxy) {
			return ((AbstractMDFObjectProxy) artifactToRemove).getXmiid().equals(getXmiId(currentArtifact));
		}
		return false;
	}

	/**
	 * Returns null for values that are neither model objects nor proxies, so such values never
	 * match a proxy's id.
	 */
	private static String getXmiId(Object currentArtifact) {
		if (currentArtifact instanceof MDFObject) {
			return ((MDFObject) currentArtifact).getXMIID();
		} else if (currentArtifact instanceof AbstractMDFObjectProxy) {
			return ((AbstractMDFObjectProxy) currentArtifact).getXmiid();
		}
		return null;
	}

}
