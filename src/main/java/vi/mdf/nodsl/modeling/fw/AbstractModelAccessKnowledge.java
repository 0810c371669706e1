/*
 * Reports reuse, dynamic loading and relative revision reuse as unsupported, and returns zero for
 * the user name length, password length and management port, regardless of any state held by the
 * inherited base.
 */
package vi.mdf.nodsl.modeling.fw;

import aquintos.mdf.AbstractModelAccessSupportKnowledge;

public class AbstractModelAccessKnowledge extends AbstractModelAccessSupportKnowledge {

    public boolean hasReusageSupported() {
        return false;
    }

    public boolean isDynamicLoadSupported() {
        return false;
    }

    public boolean isDynamicLoadActivated() {
        return false;
    }

    public int getMaxLengthOfUserName() {
        return 0;
    }

    public int getMaxLengthOfUserPassword() {
        return 0;
    }

    public int getManagementPort() {
        return 0;
    }

    public boolean isRelativeRevisionReuseAllowed() {
        return false;
    }

}
