package vi.mdf.nodsl.modeling.util.xmiid;

import ru.novosoft.mdf.ext.MDFObject;

public class XmiIdUtil {
    private XmiIdUtil() {
    }

    // A non-empty id that does not start with a digit marks a new object
    public static boolean isNewObjectXmiId(String xmiid) {
        if ((xmiid != null) && (xmiid.length() > 0) && ((xmiid.charAt(0) < '0') || (xmiid.charAt(0) > '9'))) {
            return true;
        }
        return false;
    }

    public static int parseXmiId(MDFObject artifact) {
        // Throws NumberFormatException for any id that is not a decimal integer, including
        // new-object ids.
        return Integer.parseInt(artifact.getXMIID());
    }
}
