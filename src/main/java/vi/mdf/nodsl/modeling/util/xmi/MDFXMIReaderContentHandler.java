/*
 * Content handler that passes the bridge and the revision and authority options to the fields of
 * its base reader. It recognizes identifier attributes only by the exact, case-sensitive names
 * "xmi.id" and "xmi.uuid".
 */
package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.utilities.io.AuthorityMode;

public class MDFXMIReaderContentHandler extends AbstractMDFXMIReaderContentHandler {

    public MDFXMIReaderContentHandler(final IMDFModelBridge<?, ?, ?> bridge, final boolean fixRevisionBranch, final boolean ignoreNewestRevisionFlag,
            final AuthorityMode authorityMode) {
        _bridge = bridge;
        _fixRevisionBranch = fixRevisionBranch;
        _authorityMode = authorityMode;

        _ignoreNewestRevisionFlag = ignoreNewestRevisionFlag;
    }

    /**
     * Shorter form that always passes false for ignoreNewestRevisionFlag.
     */
    public MDFXMIReaderContentHandler(final IMDFModelBridge<?, ?, ?> bridge, final boolean fixRevisionBranch, final AuthorityMode authorityMode) {
        this(bridge, fixRevisionBranch, false, authorityMode);
    }

    @Override
    protected boolean isXMIIDAttribute(final String attribute) {
        return "xmi.id".equals(attribute); //$NON-NLS-1$
    }

    @Override
    protected boolean isXMIUUIDAttribute(final String attribute) {
        return "xmi.uuid".equals(attribute); //$NON-NLS-1$
    }
}
