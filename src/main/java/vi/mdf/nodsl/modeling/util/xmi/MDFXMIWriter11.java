/*
 * Writes a model as an XMI 1.x document in one of two dialects, chosen by _exporterVersion:
 * V_1_1_0 gives each metamodel namespace its own prefix, while V_1_0_0 maps every element to the
 * fixed UML 1.4 namespace and the "UML" prefix. The base writer drives the output through the
 * protected hooks here: document start and header, content, extensions, then end.
 * buildDocStartAndHeader must run first, because it caches the bridge returned by getBridge and
 * fills the URI-to-prefix map that getNsPrefix reads. Until then getBridge returns null and every
 * prefix lookup falls back to "UML".
 */
package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mdf.xmisynchronize.MDFXMIWriterException;
import aquintos.mdf.xmisynchronize.XMIExporterVersion;
import aquintos.utilities.string.AlphabeticalCharacterSequenceGenerator;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

class MDFXMIWriter11 extends AbstractMDFXMIWriter implements IMDFXMIWriter {

	/** The bridge to use to access the model. */
	private IMDFModelBridge<Object, Object, Object> _bridge;

	/**
	 * Reported by getDefaultVersion, whatever version is selected in _exporterVersion.
	 */
	private final static XMIExporterVersion VERSIONNAME = XMIExporterVersion.V_1_0_0;

	/**
	 * Written as xmi.version in the root element for both supported exporter versions.
	 */
	private String _xmiVersionId = "1.1";

	/**
	 * Filled only by appendXMLns in V_1_1_0 mode and rebuilt on each header write; stays null
	 * otherwise.
	 */
	private Map<String, String> _nsURI2nsPrefix;

	/**
	 * Selects the dialect; set by setXMIVersion, which accepts only the values in
	 * getSupportedVersions.
	 */
	private XMIExporterVersion _exporterVersion;

	public MDFXMIWriter11() {
		super();
		_support = new XMLSupport(true);
		// A new writer starts in V_1_1_0 mode until setXMIVersion changes it.
		_exporterVersion = XMIExporterVersion.V_1_1_0;
	}

	/**
	 * Instantiates a new {@link MDFXMIWriter11}.
	 */
	public MDFXMIWriter11(boolean exportAllFiles) {
		this();
		// Assigned after this() so that the argument replaces whatever default the base
		// constructor set.
		_exportAllFiles = exportAllFiles;
	}

	/**
	 * Instantiates a new {@link MDFXMIWriter11}.
	 * 
	 * @param exportAllFiles
	 *            whether all files should be exported
	 * @param writerMode
	 *            Should the artefacts be written as CDATA around the base64 stream or only the base64 stream without CDATA.
	 */
	public MDFXMIWriter11(boolean exportAllFiles, MDFXMIWriterMode writerMode) {
		this();
		_exportAllFiles = exportAllFiles;
		_writerMode = writerMode;
	}

	public MDFXMIWriter11(boolean isForBackup, boolean exportAllFiles, boolean doNotExportFilesAndRichtexts, MDFXMIWriterMode writerMode) {
		this();
		_isForBackup = isForBackup;
		_exportAllFiles = exportAllFiles;
		_writerMode = writerMode;
		// Stored as given, without the negation that MDFXMIWriter applies before calling
		// setExportFilesAndRichtexts.
		_doNotExportFilesAndRichtexts = doNotExportFilesAndRichtexts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected XMIExporterVersion getDefaultVersion() {
		return VERSIONNAME;
	}

	@Override
	protected String getVersionID() {
		return _xmiVersionId;
	}

	@Override
	protected void buildDocStartAndHeader(Writer writer, MDFObject theModel, IProgressMonitor monitor, boolean theIntend) throws IOException {
		// Cached here because getBridge has no other source during the write.
		_bridge = theModel.mdfGetOutermostPackage().getBridge();
		// Write file start and header
		StringBuilder b = buildXMLInfo();
		b.append("<XMI");
		// Must run before any content is written, since getNsPrefix depends on the map this call
		// builds.
		appendXMLns(theModel, b);
		// Produces, for example, ' xmi.version="1.1" >'.
		b.append(new StringBuilder(" ").append(addXMINamespaceString("version")).append("=\"").append(getVersionID()).append("\" >").toString());
		writer.write(b.toString());
		_support.increaseIndent();
		// write the header data
		MDFXMIHeaderAppender headerAppender = new MDFXMIHeaderAppender(_support, null, _exporterVersion, "PREEvision");
		headerAppender.appendElement(writer, false, theModel);

		// Reports one unit of work for the header step.
		monitor.worked(1);
	}

	@Override
	protected String getNsURI(MDFObject element) {
		if (_exporterVersion.equals(XMIExporterVersion.V_1_1_0)) {
			return MDFObjectUtil.getNsURI(element);
		} else {
			// Used for every element in V_1_0_0 mode, so getNsPrefix then resolves to "UML" and
			// MDFXMIWriterHelper.getXMI11Name builds names such as "UML:" plus the class name.
			return "omg.org/UML/1.4";
		}
	}

	@Override
	protected void appendXMIContent(Writer writer, MDFObject theModel, boolean theIndent, IProgressMonitor monitor) throws IOException {
		_support.appendOpenElement(writer, addXMIPath("content", true), null, theIndent);
		writer.write(System.lineSeparator());
		appendObjectAsXML(writer, theModel, theIndent, monitor);
		_support.appendCloseElement(writer, addXMIPath("content", true), theIndent);
		writer.write(System.lineSeparator());
	}

	@Override
	protected String getNsPrefix(String nsURI) {
		if (_exporterVersion.equals(XMIExporterVersion.V_1_1_0) && _nsURI2nsPrefix != null && _nsURI2nsPrefix.containsKey(nsURI)) {
			return _nsURI2nsPrefix.get(nsURI);
		} else {
			// Also the fallback for a URI that appendXMLns did not register.
			return "UML";
		}
	}

	@Override
	protected void buildXMIEnd(Writer writer) throws IOException {
		// The leading newline keeps the closing tag off the line of the last content element.
		writer.write("\n</");
		writer.write("XMI");
		writer.write(">");
	}

	private void appendXMLns(MDFObject model, StringBuilder b) {
		IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage) model.mdfGetOutermostPackage();
		Set<String> nsURIs = outermostPackage.getNsURIs();
		// The UML prefix is declared in both modes.
		b.append(" xmlns:UML=\"omg.org/UML/1.4\"");
		if (_exporterVersion.equals(XMIExporterVersion.V_1_1_0)) {
			_nsURI2nsPrefix = new HashMap<>();
			b.append(new StringBuilder(" xmlns:vector=\"").append(getVectorNS()).append("\"").toString());
			_nsURI2nsPrefix.put(getVectorNS(), "vector");
			AlphabeticalCharacterSequenceGenerator generator = new AlphabeticalCharacterSequenceGenerator();
			for (String nsURI : nsURIs) {
				// Prefixes follow the iteration order of the package's namespace set, so the
				// letter assigned to a URI can differ between runs.
				String nsPrefix = generator.getNextSequence();
				b.append(new StringBuilder(" xmlns:").append(nsPrefix).append("=\"").append(nsURI).append("\"").toString());
				_nsURI2nsPrefix.put(nsURI, nsPrefix);
			}
		}
	}

	@Override
	protected String updateNameToVersion(String name) {
		return null;
	}

	@Override
	protected String addXMINamespaceString(String value) {
		return new StringBuilder("xmi.").append(value).toString();
	}

	@Override
	protected String addXMIPath(String value, boolean first) {
		// The first flag is ignored: "content" becomes "XMI.content" either way.
		return new StringBuilder("XMI.").append(value).toString();
	}

	@Override
	protected void writeExtension(Writer writer, MDFObject theModel, boolean theIndent) throws IOException {
		// The four sections below are written in a fixed order, each followed by a line separator
		// except the last.
		_support.appendOpenElement(writer, addXMIPath("extensions", true), Collections.singletonMap(addXMINamespaceString("extender"), "Example Modeling Company"), theIndent);
		// Branch Map
		appendBranchMapAsXML(writer, theModel.mdfGetOutermostPackage().getBranchesUuid2NameMap(), theIndent);
		writer.write(System.lineSeparator());
		// Rename map
		appendReplacementUUIDMapAsXML(writer, theModel.mdfGetOutermostPackage(), theModel.mdfGetOutermostPackage().getOriginalContextUUIDsHavingReplacements(), theIndent);
		writer.write(System.lineSeparator());
		// primary language
		appendPrimaryLanguage(writer, theModel, theIndent);
		writer.write(System.lineSeparator());
		// other old extenions.
		appendMDFExtensions(writer, theModel, theIndent);
		_support.appendCloseElement(writer, addXMIPath("extensions", true), theIndent);
	}

	@Override
	protected String setXMIGSPrefix(String value) {
		// Adds the prefix at most once: "abc" becomes "gsid:abc", while "gsid:abc" is returned
		// unchanged.
		if (value.startsWith("gsid:")) {
			return value;
		} else {
			return new StringBuilder("gsid:").append(value).toString();
		}
	}

	@Override
	protected String getVectorNS() {
		return "http://modeling.example/";
	}

	@Override
	public Collection<XMIExporterVersion> getSupportedVersions() {
		// MDFXMIWriter routes only these two versions to this class.
		return Arrays.asList(XMIExporterVersion.V_1_1_0, XMIExporterVersion.V_1_0_0);
	}

	@Override
	public void setXMIVersion(XMIExporterVersion version) throws MDFXMIWriterException {
		if (getSupportedVersions().contains(version)) {
			_exporterVersion = version;
		} else {
			throw new MDFXMIWriterException("Unsopported XMI-Version");
		}
	}

	@Override
	protected IMDFModelBridge<Object, Object, Object> getBridge() {
		return _bridge;
	}

}
