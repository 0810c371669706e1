/*
 * SAX handler for the XMI header. On the XMI.metamodel element it records the metamodel name and
 * version in an evaluation result and, when no bridge was given and the handler is not only
 * evaluating, builds a bridge for that metamodel and compares the metamodel change id. The notice,
 * exporter and exporter version elements only set a flag, and the next characters callback reads
 * the text and clears that flag. getHandlerStatus merges the base handler's status with the header
 * status.
 */
package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.log.Log;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mmregistry.MetamodelIdentifier;
import aquintos.modelbridge.BridgeFactoryHelper;
import aquintos.utilities.Convert;

import java.util.Objects;
import java.util.function.BiFunction;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.MDFLegacyUtilActivator;

public class MDFXMIReaderHeaderHandler extends AbstractMDFXMIReaderHandler {

    /**
     * Stays null until one is passed in or built from the metamodel element.
     */
    private IMDFModelBridge<?, ?, ?> _bridge = null;

    private boolean _readHeaderNotice = false;
    /**
     * Stays OK unless the change id in the file differs from the one in the created package.
     */
    private IStatus _headerStatus = Status.OK_STATUS;

    /**
     * By default builds an empty bridge through BridgeFactoryHelper; setBridgeBuilder can swap it.
     */
    private BiFunction<BundleContext, MetamodelIdentifier, IMDFModelBridge<?, ?, ?>> _bridgeBuilder;

    /**
     * The one-argument constructor always supplies a fresh result, so only the two-argument
     * constructor can leave this null.
     */
    MDFXMIEvaluationResult _result;

    // Flags set while the according sections are being read
    private boolean _readExporter = false;
    private boolean _readExporterVersion = false;

    /**
     * @param bridge bridge to read into, or null to create one from the header
     */
    public MDFXMIReaderHeaderHandler(final IMDFModelBridge<?, ?, ?> bridge) {
        _bridge = bridge;
        _bridgeBuilder = (bc, id) -> (IMDFModelBridge<?, ?, ?>) BridgeFactoryHelper.createBridgeWithNoContent(bc, id);

        // create a new evaluation result, to avoid NPE
        _result = new MDFXMIEvaluationResult();
    }

    /**
     * @param result evaluation result that receives the values read from the header
     */
    public MDFXMIReaderHeaderHandler(final IMDFModelBridge<?, ?, ?> bridge, final MDFXMIEvaluationResult result) {
        _bridge = bridge;
        _bridgeBuilder = (bc, id) -> (IMDFModelBridge<?, ?, ?>) BridgeFactoryHelper.createBridgeWithNoContent(bc, id);

        _result = result;
    }

    @Override
    public void startElement(final String theNamespaceUri, final String theLocalName, final String theQName,
            final Attributes theAttributes) throws SAXException {
        // if there is no bridge yet and this is the metamodel tag, create one for the metamodel
        if (_bridge == null && "XMI.metamodel".equals(theLocalName)) {
            final String metamodelVersion = theAttributes.getValue("xmi.version");
            final String metamodelId = theAttributes.getValue("xmi.name");
            final String metaModelChangeId = theAttributes.getValue("xmi.metamodelChangeId");

            _result.setMmVersion(metamodelVersion);
            _result.setMmName(metamodelId);

            // lazy abort; we have gathered enough information
            if (_isEvaluate) {
                // Returns before any bridge is built, so _bridge stays null while evaluating.
                return;
            }

            // create the bridge for the metamodel named in the header
            final MetamodelIdentifier metamodelIdentifier = new MetamodelIdentifier(metamodelId, metamodelVersion);
            _bridge = _bridgeBuilder.apply(MDFLegacyUtilActivator.getDefault().getBundle().getBundleContext(),
                    metamodelIdentifier);

            // The builder may yield null; the change id is then not compared and getBridge returns
            // null.
            if (_bridge != null) {
                evaluateMetaModelChangeId(metaModelChangeId, _bridge.getGenericExtend());
            }
        } else if ("XMI.notice".equals(theLocalName)) { //$NON-NLS-1$
            _readHeaderNotice = true;
        } else if ("XMI.exporter".equals(theLocalName)) { //$NON-NLS-1$
            _readExporter = true;
        } else if ("XMI.exporterVersion".equals(theLocalName)) { //$NON-NLS-1$
            _readExporterVersion = true;
        }
    }

    private void evaluateMetaModelChangeId(final String metaModelChangeId, final MDFOutermostPackage outermost) {
        // Both ids go through Convert.toString before Objects.equals; when they differ, the header
        // status is replaced and logged, and it stays OK when they match.
        if (!Objects.equals(Convert.toString(metaModelChangeId), Convert.toString(outermost.mdfGetMetamodelChangeId()))) {
            _headerStatus = new MetaModelChangeStatus(outermost.mdfGetMetamodelChangeId(), metaModelChangeId,
                    outermost.mdfGetModelName(), outermost.mdfGetModelVersion());
            Log.log(_headerStatus);
        }
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        // read notice string
        if (_readHeaderNotice) {
            _readHeaderNotice = false;
            final String headerNotice = new String(ch, start, length);
            HeaderUtilities.checkNotice(headerNotice);
        }

        // read exporter string
        if (_readExporter) {
            _readExporter = false;
            final String exporter = new String(ch, start, length);
            // Only guards against a null result passed to the two-argument constructor.
            if (_result != null) {
                _result.setExporter(exporter);
            }
        }

        // read exporter version string
        if (_readExporterVersion) {
            _readExporterVersion = false;
            final String exporterVersion = new String(ch, start, length);
            if (_result != null) {
                _result.setExporterVersion(exporterVersion);
            }
        }
    }

    @Override
    public IStatus getHandlerStatus() {
        // Eclipse MultiStatus takes the most severe severity of its children, so a metamodel
        // change status shows in the combined result.
        final MultiStatus status = new MultiStatus("vi.mdf.nodsl.modeling.legacy.util", 0, ("Status of reading header"), null); //$NON-NLS-1$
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

    public void setBridgeBuilder(
            final BiFunction<BundleContext, MetamodelIdentifier, IMDFModelBridge<?, ?, ?>> bridgeBuilder) {
        // Takes effect only if set before the XMI.metamodel element is read, since the builder is
        // used only there.
        _bridgeBuilder = bridgeBuilder;
    }
}
