package vi.mdf.nodsl.modeling.util.commit;

import aquintos.log.Log;
import aquintos.utilities.service.IMultiShortTermedServiceUse;
import aquintos.utilities.service.MultiOptionalOSGiServiceUse;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Runs all registered ICommitChecker services against one environment.
 */
public class CommitCheckHandler {

	/**
	 * Utility method. Asks all registered commit checkers whether the commit may proceed.
	 *
	 * @param environment information regarding the asked question.
	 *
	 * @return if the caller should continue or not
	 */
	public synchronized static IStatus checkIfCommitPossible(CommitCheckEnvironment environment) {

		// synchronized on the class, so checks never run concurrently. The services are released
		// when the try block ends.
		try (IMultiShortTermedServiceUse<ICommitChecker> serviceUsage = new MultiOptionalOSGiServiceUse<>(
				CommitCheckHandler.class, ICommitChecker.class)) {

			List<ICommitChecker> services = serviceUsage.getServices();
			// Checkers share the environment, so a checker may see a commit mode set by an earlier
			// one.
			for (ICommitChecker commitChecker : services) {
				IStatus status = commitChecker.handleCommitPossibleQuestion(environment);
				// the first status more severe than an error stops the check
				if (IStatus.ERROR < status.getSeverity()) {
					return status;
				}
			}
		} catch (Exception e) {
			// Any failure, including one thrown by a checker, is logged and the commit is allowed.
			Log.logException("", e);
			return Status.OK_STATUS;
		}

		return Status.OK_STATUS;
	}

}
