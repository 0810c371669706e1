/*
 * Reports a fixed set of model-access capabilities: dynamic loading is neither supported nor
 * activated, reusage is unsupported, both length limits are zero, the management port is -1, and
 * relative revision reuse is allowed.
 */
package vi.mdf.nodsl.modeling.util;

import aquintos.mdf.AbstractModelAccessSupportKnowledge;
import aquintos.mdf.IModelAccessSupportKnowledge;

final class DefaultMDFModelAccessSupportKnowledge extends AbstractModelAccessSupportKnowledge
implements IModelAccessSupportKnowledge{
	@Override
	public boolean isDynamicLoadSupported() {
		return false;
	}

	@Override
	public boolean isDynamicLoadActivated() {
		return false;
	}

	public boolean hasReusageSupported() {
		return false;
	}

	public int getMaxLengthOfUserPassword() {
		return 0;
	}

	public int getMaxLengthOfUserName() {
		return 0;
	}

	public int getManagementPort() {
		return -1;
	}

	public boolean isRelativeRevisionReuseAllowed() {
		return true;
	}
}
