package vi.mdf.nodsl.modeling.util.commit;

import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import org.eclipse.core.runtime.IStatus;

/**
 * Offers a question to the user if it is allowed to commit. Queries the user about committing single
 * models instead of committing all changed models of the underlying outermost-package.
 */
@Keep
@KeepPublicProtectedClassMembers
public interface ICommitChecker {

	/**
	 * If this method queries the user, then the content of the question should be in the form
	 *
	 * <pre>
	 * Changed models: 11
	 * 	Model1
	 * 	Model3
	 *
	 * Are you sure, you want to commit the changes?
	 * </pre>
	 *
	 * Note that this question can also be asked, if in the outermost-package only a single model is
	 * changed and no relation to UTILITY models exists.
	 *
	 * @param environment information regarding the asked question.
	 *
	 * @return the resulting status. A status more severe than <code>IStatus.ERROR</code> stops the
	 *         commit check.
	 */
	IStatus handleCommitPossibleQuestion(CommitCheckEnvironment environment);
}
