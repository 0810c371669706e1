package vi.mdf.nodsl.modeling.util.clone;

import com.elredor.generalStore.model.IModelContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.context.MDFContextUtil;

/**
 * Static registry of TemporaryOutermostMap instances keyed by context ID.
 */
public final class TemporaryOutermostMapper {
	/**
	 * Plain HashMap with no locking; entries stay until removeTemporaryMap is called.
	 */
	private static Map<String, TemporaryOutermostMap> _context2TemporaryOutermostMap = new HashMap<>();

	public static TemporaryOutermostMap getTemporaryOutermostMap(MDFObject objectInTemporaryRepository) {
		String contextId = MDFContextUtil.getContextID(objectInTemporaryRepository);
		return getTemporaryOutermostMap(contextId);
	}

	public static void removeTemporaryMap(String contextId) {
		_context2TemporaryOutermostMap.remove(contextId);
	}

	/**
	 * Creates and keeps an empty map on first request, so even lookups for unknown IDs add an
	 * entry.
	 */
	public static TemporaryOutermostMap getTemporaryOutermostMap(String contextId) {
		TemporaryOutermostMap temporaryOutermostCache = _context2TemporaryOutermostMap
				.computeIfAbsent(contextId, id -> new TemporaryOutermostMap());
		return temporaryOutermostCache;
	}

	/**
	 * Direct mapping of a temporary artifact of the original artifact. Returns <code>null</code> if the
	 * given temporary artifact is already removed. If no mapping is known, the given artifact itself is
	 * returned.
	 *
	 * @param <T>
	 *
	 * @param tempArtifact to look for the mapped artifact.
	 *
	 * @return the mapped artifact or <code>null</code>.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends MDFObject> T getDirectlyMappedObject(T tempArtifact) {
		// A removed artifact yields null rather than a mapping.
		if (!tempArtifact.mdfIsRemoved()) {

			String contextId = MDFContextUtil.getContextID(tempArtifact);

			return (T) getTemporaryOutermostMap(contextId).getMappedElement(tempArtifact.getXMIID(), tempArtifact);
		}

		return null;
	}

	/**
	 * Returns <code>false</code> if the outermost package of <code>obj</code> has no database.
	 *
	 * @param obj to check if it is in the original outermost package.
	 *
	 * @return true if <code>obj</code> is in the original outermost package.
	 */
	public static boolean isInOriginalOutermost(MDFObject obj) {
		// Packages without a database count as not original.
		if (obj.mdfGetOutermostPackage()
				.getDB() == null) {
			// The outermost package of obj has no database
			return false;
		} else {
			return Objects.equals(getOriginalOutermostPackage(obj), obj.mdfGetOutermostPackage());
		}
	}

	/**
	 * Returns the original element or the evaluated artifact in the case no original artifact is known.
	 * May return <code>null</code> as well!
	 *
	 * @param <T>
	 *
	 * @param tempArtifact to be searched for.
	 *
	 * @return the original element or the evaluated artifact in the case no original artifact is
	 *         known. May return <code>null</code> as well!
	 */
	public static <T extends MDFObject> T getOriginalObject(T tempArtifact) {

		T mappedObject = getDirectlyMappedObject(tempArtifact);

		// Iterate over all directly mapped elements until original element is reached
		while (mappedObject != null && mappedObject != getDirectlyMappedObject(mappedObject)) {
			mappedObject = getDirectlyMappedObject(mappedObject);
		}

		return mappedObject;
	}

	/**
	 * Returns the original outermost package of the application model. If the given temporary artifact
	 * does not have an original outermost package the temporary outermost package will be returned.
	 * May return <code>null</code> as well!
	 *
	 * @param mdfObject to be searched for.
	 *
	 * @return the original outermost package of the application model. If the given temporary artifact
	 *         does not have an original outermost package the temporary outermost package will be
	 *         returned. May return <code>null</code> as well!
	 */
	public static MDFOutermostPackage getOriginalOutermostPackage(MDFObject mdfObject) {
		return getOriginalOutermostPackage(mdfObject.mdfGetOutermostPackage());
	}

	public static MDFOutermostPackage getOriginalOutermostPackage(
			MDFOutermostPackage temporaryOutermostPackage) {

		// Falls back to the given package when it has no database, no context, or no recorded
		// original context.
		if (temporaryOutermostPackage != null && temporaryOutermostPackage.getDB() != null && temporaryOutermostPackage.getDB()
				.getContext() != null) {
			String temporaryContextId = temporaryOutermostPackage.getDB()
					.getContext()
					.getId();

			// This lookup also registers an empty map for an unseen context ID.
			IModelContext originalContext = getTemporaryOutermostMap(temporaryContextId).getOriginalContext();
			if (originalContext != null) {
				return originalContext.getDB()
						.getOutermostPackage();
			}
		}

		return temporaryOutermostPackage;
	}
}
