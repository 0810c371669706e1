package vi.mdf.nodsl.modeling.util.naming;

import aquintos.utilities.status.ResultStatus;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.MDFObject;

public class ValidBranchnameChecker {

	private static final char [] INVALID_CHARACTERS = {'*', '?', '!', '\'', '^', '~', '#', '\"'};
	
	/**
	 * Checks if an objects branch name is valid (if exists). Returns an OK status if no branch exists, otherwise the result of validating the branch display name.
	 * @param artifactToValidate the artifact whose branch is checked
	 * @return the validation status
	 */
	public static  IStatus validate(MDFObject artifactToValidate) {
		
		String branchUUID = artifactToValidate.mdfGetBranch();
		// An object without a branch (null or empty UUID) passes. Only branched objects have their
		// display name checked.
		if (!StringUtils.isEmpty(branchUUID)) {
			return validate(artifactToValidate.mdfGetBranchDisplayName(), artifactToValidate);			
		}
		else {
			return Status.OK_STATUS;
		}	
	}
	
	public static <T> IStatus validate(String branchNameToValidate, T validatedReference) {
		String branchName = branchNameToValidate;
		// Null or whitespace-only names are errors.
		if (branchName == null || StringUtils.isEmpty(branchName.trim())) {
			return ResultStatus.createError(validatedReference, Messages.getString("ValidBranchnameChecker.error.invalidBranchName"));
		}
		
		branchName = branchName.trim();
		// Only the text before the last " (" is checked when a ")" follows it. For example, "dev
		// (x!)" is checked as "dev" and passes.
		int pos1 = branchName.lastIndexOf(" (");
		int pos2 = branchName.lastIndexOf(")");

		if (pos1 != -1 && pos2 != -1 && pos2 > pos1) {
			// remove trailing parenthesized suffix from branch name
			branchName = branchName.substring(0, pos1);
		}

		if (!isValidBranchName(branchName)) {
			return ResultStatus.createError(validatedReference, Messages.getString("ValidBranchnameChecker.error.invalidBranchName"));
		}
		return ResultStatus.createOK(validatedReference);
	}
	  	
	private static boolean isValidBranchName(String branchName) {
		return StringUtils.containsNone(branchName, INVALID_CHARACTERS);
	}
}
