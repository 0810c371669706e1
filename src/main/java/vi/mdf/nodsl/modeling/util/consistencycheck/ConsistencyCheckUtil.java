package vi.mdf.nodsl.modeling.util.consistencycheck;

import aquintos.mdf.consistencychecks.ConsistencyCheckStatus;
import aquintos.utilities.Pair;

import com.elredor.generalStore.model.MDFStructureException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

/**
 * Utility class for ConsistenceCheckStatus.
 */
public class ConsistencyCheckUtil {

	/**
	 * Checks whether a consistency check actually found errors.
	 * 
	 * @param status
	 *            the status to analyze.
	 * @return <code>true</code> when error objects have been found.
	 */
	public static boolean hasConsistentErrorStatus(IStatus status) {
		// An MDFStructureException attached to any status in the tree counts as an error, whatever
		// its severity.
		if (status.getException() instanceof MDFStructureException) {
			return true;
		}

		// For any other status type, a non-OK severity alone does not count as an error.
		if (status instanceof ConsistencyCheckStatus) {
			if (!status.isOK()) {
				return true;
			}
		}

		// Children are searched depth-first and the search stops at the first error. A null or
		// empty child array adds nothing.
		if (status instanceof MultiStatus) {
			final IStatus[] children = status.getChildren();
			if (children != null) {
				for (IStatus nextChildStatus : children) {
					if (hasConsistentErrorStatus(nextChildStatus)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * @return the default consistence check error message
	 */
	public static Pair<String, String> getDefaultConsistencyErrorMessage() {
		return new Pair<String, String>(
				aquintos.mdf.consistencychecks.Messages.getString("ConsistencyCheckUtil.Error.Title"),
				aquintos.mdf.consistencychecks.Messages.getString("ConsistencyCheckUtil.Error.Message"));
	}
}
