package vi.mdf.nodsl.modeling.util.xmi251;

import aquintos.mdf.bridge.IMDFModelBridge;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import vi.mdf.nodsl.modeling.util.xmi.AbstractMDFXMIReaderHandler;
import vi.mdf.nodsl.modeling.util.xmi.HeaderUtilities;
import vi.mdf.nodsl.modeling.util.xmi.MDFXMIEvaluationResult;

/**
 * SAX handler that reads only the header documentation fields notice, exporter and
 * exporterVersion. Elements are matched by local name alone, so any element with one of these
 * names sets its flag, whatever its namespace or parent.
 */
public class MDFXMIReaderDocumentationHandler251 extends AbstractMDFXMIReaderHandler {

    private IMDFModelBridge<?, ?, ?> _bridge;

    /** Flag for indicating whether the next readed read the header notice. */
    private boolean _readHeaderNotice = false;

    /** Flag for indicating whether the next readed read the header exporter tag. */
    private boolean _readExporter = false;

    /**
     * Flag for indicating whether the next readed read the header exporter version tag.
     */
    private boolean _readExporterVersion = false;

    /** The status of the xmi header. */
    private IStatus _headerStatus = Status.OK_STATUS;

    /** The header notice of the just reading xmi file. */
    private String _notice = null;

    private MDFXMIEvaluationResult _result = null;

    public MDFXMIReaderDocumentationHandler251(IMDFModelBridge<?, ?, ?> bridge) {
        this._bridge = bridge;
        // This constructor always creates its own result. The two-argument constructor may receive
        // null, and then exporter values are read but not stored.
        this._result = new MDFXMIEvaluationResult();
    }

    /**
     * Instantiates a new documentation handler.
     *
     * @param bridge the bridge
     * @param result the result
     */
    public MDFXMIReaderDocumentationHandler251(IMDFModelBridge<?, ?, ?> bridge, MDFXMIEvaluationResult result) {
        this._bridge = bridge;
        this._result = result;
    }

    @Override
    public void startElement(final String uri, final String localName,
            final String qName, final Attributes attributes) throws SAXException {

        if ("notice".equals(localName)) {
            _readHeaderNotice = true;
        } else if ("exporter".equals(localName)) {
            _readExporter = true;
        } else if ("exporterVersion".equals(localName)) {
            _readExporterVersion = true;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Each flag is cleared on the first characters callback after its start tag. Only that
        // first chunk of text is kept for the field, even if the parser delivers the text in
        // several calls.
        if (_readHeaderNotice) {
            _readHeaderNotice = false;
            _notice = new String(ch, start, length);

            HeaderUtilities.checkNotice(_notice);
        }
        if (_readExporter) {
            _readExporter = false;
            String exporter = new String(ch, start, length);
            if (_result != null) {
                this._result.setExporter(exporter);
            }
        }
        if (_readExporterVersion) {
            _readExporterVersion = false;
            String exporterVersion = new String(ch, start, length);
            if (_result != null) {
                this._result.setExporterVersion(exporterVersion);
            }
        }
    }

    /**
     * Gets the notice.
     *
     * @return the notice
     */
    public String getNotice() {
        // Null until text has been read inside a notice element.
        return _notice;
    }

    @Override
    public IStatus getHandlerStatus() {
        // Merges the base handler status with the header status. _headerStatus keeps OK_STATUS
        // because this class never reassigns it.
        MultiStatus status = new MultiStatus("vi.mdf.nodsl.modeling.legacy.util", 0,
                "Status of reading header", null);
        status.add(super.getHandlerStatus());
        status.add(_headerStatus);
        return status;
    }

    @Override
    public IMDFModelBridge<?, ?, ?> getBridge() {
        return _bridge;
    }

    @Override
    public void contentFinished() {
    }
}
