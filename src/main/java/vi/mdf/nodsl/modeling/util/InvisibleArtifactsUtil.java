package vi.mdf.nodsl.modeling.util;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Checks model subtrees for element contents marked invisible. The search is depth-first and stops
 * at the first hit.
 */
public class InvisibleArtifactsUtil {

	/**
	 * Checks if any of the provided Objects
	 * or any of its children contains an invisible artifact.
	 *
	 * @param elements to check
	 * @return <br> {@code true} if provided Object or any of its children contains an invisible artifact.
	 * <br> {@code false} otherwise
	 */
	public static boolean containsInvisibleArtifacts(final Collection<? extends RefObject> elements) {
		//PRECONDITION: DB is not NULL
		// Optimization: If no elements, fast return result.
		if (elements.size() < 1) {
			return false;
		}
		// Only the first element's subtree gets the traversal hint from its database.
		final RefObject next = elements.iterator().next();
		if (next instanceof MDFObject) {
			((MDFObject) next).mdfGetOutermostPackage().getDB().hintSubtreeTraverse((MDFObject) next);
		}
		// Reducing the input to the roots of disjoint subtrees stops a nested element from being
		// walked twice, since the recursion already covers children.
		final Collection<? extends RefObject> roots =
				MDFObjectUtil.getRootsOfDisjunctSubtreesAndDeleteChilds((Collection<? extends MDFObject>) elements);
		for (final RefObject refObject : roots) {
			// Every root must be an MDFObject, or the cast throws ClassCastException.
			if (containsInvisibleArtifacts((MDFObject) refObject)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if provided Object
	 * or any of its children contains an invisible artifact.
	 *
	 * @param parent to get check (children containment relations)
	 * @return {@code true} if provided Object or any of its children contains an invisible artifact. <br>
	 * {@code false} otherwise
	 */
	public static boolean containsInvisibleArtifacts(MDFObject parent) {
		//PRECONDITION: DB is not NULL
		// this parent will not be returned by any db call
		if (parent.mdfContainsInvisbleElementContents()) {
			return true;
		}
		// A parent without invisible contents still needs each child checked, down to the leaves.
		final Set<MDFObject> elementContents = parent.mdfGetElementContents();
		for (final MDFObject mdfObject : elementContents) {
			if (containsInvisibleArtifacts(mdfObject)) {
				return true;
			}
		}
		return false;
	}
}
