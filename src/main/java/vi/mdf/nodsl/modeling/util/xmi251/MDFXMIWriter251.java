package vi.mdf.nodsl.modeling.util.xmi251;

import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mdf.xmisynchronize.MDFXMIWriterException;
import aquintos.mdf.xmisynchronize.XMIExporterVersion;
import aquintos.utilities.Convert;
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
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.TransitionalMode;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.xmi.AbstractMDFXMIWriter;
import vi.mdf.nodsl.modeling.util.xmi.HeaderUtilities;
import vi.mdf.nodsl.modeling.util.xmi.IMDFXMIWriter;
import vi.mdf.nodsl.modeling.util.xmi.MDFXMIWriterMode;
import vi.mdf.nodsl.modeling.util.xmi.XMLSupport;

/**
 * Writes an XMI 2.5.1 document: root tag with namespace declarations, documentation block, model
 * content, extension block and closing root tag.
 */
public class MDFXMIWriter251 extends AbstractMDFXMIWriter implements IMDFXMIWriter {

	
	private static final String NEW_LINE = "\n";
	private static final XMIExporterVersion  VERSIONNAME = XMIExporterVersion.V_2_5_1;
	/**
	 * Fixed at the default version. setXMIVersion changes only _exporterVersion, so getVersionID
	 * always returns this value.
	 */
	private String _xmiVersionId = VERSIONNAME.toString();
	
	private String _vectorNS = "http://vendor.example/"; 		//Name which refers to document
	private Map<String, String> _nsURI2nsPrefix;	//Prefix which represents the namespace URL
	private IMDFModelBridge<Object, Object, Object> _bridge;
	private XMIExporterVersion _exporterVersion;
	/**
	 * The other constructors call this one first, so _support and _exporterVersion are always set.
	 */
	public MDFXMIWriter251(){
		this._support = new XMLSupport(true);
		this._exporterVersion = VERSIONNAME;
	}

	/**
	 * Constructor
	 * 
	 * @param exportAllFiles
	 *            - if true all files will be exported
	 * 
	 */
	public MDFXMIWriter251(boolean exportAllFiles) {
	    this();
	    this._exportAllFiles = exportAllFiles;
	}
	
    /***
     * Convenience Constructor.
     * @param exportAllFiles - if true all files will be exported
     * @param writerMode - the writer mode
     */
    public MDFXMIWriter251(boolean exportAllFiles, MDFXMIWriterMode writerMode){
        this();
        this._exportAllFiles = exportAllFiles;
        this._writerMode = writerMode;

    }

    public MDFXMIWriter251(boolean isForBackup, boolean exportAllFiles, boolean doNotExportFilesAndRichtexts,
            MDFXMIWriterMode writerMode){
        this();
        this._isForBackup = isForBackup;
    	this._exportAllFiles = exportAllFiles;
        this._writerMode = writerMode;
        this._doNotExportFilesAndRichtexts = doNotExportFilesAndRichtexts;
    }
    
    @Override
    protected XMIExporterVersion getDefaultVersion() {
        return VERSIONNAME;
    }

    @Override
    protected String getVersionID() {
        return this._xmiVersionId;
    }
    
    /**
	 * Builds the doc start and header.
	 * 
	 * @param writer
	 *            the writer
	 * @param theModel
	 *            the the model
	 * @param monitor
	 *            the monitor
	 * @param theIntend
	 *            the the intend
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	@Override
	protected void buildDocStartAndHeader(Writer writer, MDFObject theModel, IProgressMonitor monitor,
			boolean theIntend) throws IOException {
		// Cached for getBridge, which returns null until a header has been built.
		this._bridge = theModel.mdfGetOutermostPackage().getBridge();
		StringBuilder b = buildXMLInfo();

		// XMI-Header
		b.append(NEW_LINE);
		b.append("<xmi:XMI"); //$NON-NLS-1$

		IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage) theModel
				.mdfGetOutermostPackage();
		
		Set<String> nsURIs = outermostPackage.getNsURIs();
		
		b.append(" xmlns:xmi=\"" + XMIExporterVersion.V_2_5_1.getNsURI() + "\"");
		
		
		// Fills _nsURI2nsPrefix, so it must run before any content is written. Until then
		// getNsPrefix returns "UML" for every URI.
		buildVectorNS(b, nsURIs, outermostPackage);

        //add the changeid of the model
        b.append(" xmi:label=\"" + Convert.toString(outermostPackage.mdfGetMetamodelChangeId())
                + "\"");

		// Closes the start tag of xmi:XMI. buildXMIEnd writes the matching end tag.
		b.append(">\n"); // xmi Tag
		writer.write(b.toString());

		// Increases the indent so the documentation and content nest inside the root element.
		_support.increaseIndent();
		writeDocumentation(writer, theIntend);
		
		monitor.worked(1);
	}

	private void writeDocumentation(Writer writer , boolean theIntend) throws IOException {
		// The reader handler finds these children by the local names exporter, exporterVersion and
		// notice.
		_support.appendOpenElement(writer, "xmi:documentation", null, theIntend); //$NON-NLS-1$
		newLine(writer);
		_support.appendValueElement(writer, "exporter", null, "PREEvision", theIntend); //$NON-NLS-1$ //$NON-NLS-2$
		newLine(writer);
		_support.appendValueElement(writer, "exporterVersion", null, this._exporterVersion.toString(), theIntend); //$NON-NLS-1$ //$NON-NLS-2$
		newLine(writer);
		_support.appendValueElement(writer, "notice", null, HeaderUtilities.createNotice(), theIntend); //$NON-NLS-1$
		newLine(writer);
		_support.appendCloseElement(writer, "xmi:documentation", theIntend); //$NON-NLS-1$
		newLine(writer);
	}

	/**
	 * Appends the xmi content.
	 * 
	 * @param writer
	 *            the writer
	 * @param theModel
	 *            the the model
	 * @param theIndent
	 *            the the indent
	 * @param monitor
	 *            the monitor
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	@Override
	protected void appendXMIContent(Writer writer, MDFObject theModel, boolean theIndent, IProgressMonitor monitor)
			throws IOException {
		appendObjectAsXML(writer, theModel, theIndent, monitor);
	}

	
	/**
	 * Writes a new line.
	 * 
	 * @param writer the writer
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static void newLine(Writer writer) throws IOException {
		writer.write(NEW_LINE);
	}

	/**
	 * Builds the name space declarations.
	 * 
	 * @param b
	 *            the b
	 * @param nsURIs
	 *            the name space URIs
	 * @param outermostPackage
	 *            the outermost package
	 */
	 private void buildVectorNS(StringBuilder b , Set<String> nsURIs, MDFOutermostPackage outermostPackage) {
			
			String nsURI;
			AlphabeticalCharacterSequenceGenerator generator;
			
			// Rebuilt on every header, so prefixes from an earlier document do not carry over. A
			// new generator means the prefix for each URI depends on the iteration order of
			// nsURIs.
			_nsURI2nsPrefix = new HashMap<String, String>();
			
			String xmlns = " xmlns:";
			
			b.append(xmlns + "vector" + "=\"" + this.buildVectorNameSpaceValue(outermostPackage) + "\"");

			if (!outermostPackage.hasNamespaceSupport()) {
				// Declared only without namespace support, yet getNsPrefix still returns "UML" for
				// unmapped URIs.
				b.append(xmlns + "UML" + "=\"omg.org/UML/1.4\"");
			}
			
			// Put before the loop, so if nsURIs contains this same URI, the generated prefix
			// overwrites "vector".
			_nsURI2nsPrefix.put(buildVectorNameSpaceValue(outermostPackage), "vector");
			generator = new AlphabeticalCharacterSequenceGenerator();
			
			for (String ns:nsURIs) {				
				nsURI = ns;
				String nsPrefix = generator.getNextSequence();
				b.append(xmlns + nsPrefix + "=\"" + nsURI + "\"");
				_nsURI2nsPrefix.put(nsURI, nsPrefix);
			}
	 }
	 
	 /**
	 * Builds the vector name space value from the model name, the model version and the transitional mode.
	 * 
	 * @param outermostPackage the outermost package
	 * @return the name space value
	 */
	 public String buildVectorNameSpaceValue(MDFOutermostPackage outermostPackage) {
		 // Also stores the result in _vectorNS for getVectorNS. With model name "M", version "3"
		 // and mode NONE, the value ends in "M/3/". With any other mode, the mode, "/" and the
		 // transitional support version follow.
		 StringBuilder builder = new StringBuilder();
		 builder.append("http://vendor.example/");
		 builder.append(Convert.toString(outermostPackage.mdfGetModelName()));
         builder.append("/");
         builder.append(Convert.toString(outermostPackage.mdfGetModelVersion()));
         builder.append("/");
		 if (outermostPackage.getTransitionalMode() != TransitionalMode.NONE) {
			 builder.append(outermostPackage.getTransitionalMode());
			 builder.append("/");
			 builder.append(outermostPackage.getMDFMetamodelMetadata().getTransitionalSupportVersion());		
		 }
		 _vectorNS = builder.toString();
		 return _vectorNS;
	 }

	 /**
	 * builds the XMIEnd Tag for the xmi document
	 * 
	 * @param writer the writer
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@Override
	protected void buildXMIEnd(Writer writer) throws IOException {
		// Starts the end tag on a new line after the last content.
		writer.write(NEW_LINE + "</");

		writer.write("xmi:XMI");
		writer.write(">");
	}

	@Override
	protected String getNsURI(MDFObject element) {
		return MDFObjectUtil.getNsURI(element);
	}

	@Override
	protected String getNsPrefix(String nsURI) {
		
		// The map is null before the first header is built, and then every URI gets "UML".
		if (_nsURI2nsPrefix != null && _nsURI2nsPrefix.containsKey(nsURI)) {
			return _nsURI2nsPrefix.get(nsURI);
		} else {
			return "UML";
		}	
	}

	@Override
	protected String updateNameToVersion(String name) {
		return null;
	}

	@Override
	protected String addXMINamespaceString(String value) {
		 return "xmi:" + value;
	}

	@Override
	protected String addXMIPath(String value, boolean first) {
		 // Only the first path segment gets the prefix: ("Extension", true) gives "xmi:Extension",
		 // and ("Extension", false) gives "Extension".
		 if (first){
			 return "xmi:" + value;
		 }
		 return value;
	}

	@Override
	protected void writeExtension(Writer writer, MDFObject theModel, boolean theIndent) throws IOException {
		
		 	// Sections are written in this fixed order: branch table, replacement UUIDs, primary
		 	// language, MDF extensions. They are separated by the platform line separator, not
		 	// NEW_LINE.
		 	_support.appendOpenElement(writer, addXMIPath("Extension",true),  Collections.singletonMap("extender", "Example Vendor Company"), theIndent);
			
			// Write the branch table
			appendBranchMapAsXML(writer, theModel.mdfGetOutermostPackage().getBranchesUuid2NameMap(), theIndent);
			
			// Write the original UUID's which have replacements in the model
			writer.write(System.lineSeparator());

			appendReplacementUUIDMapAsXML(writer, theModel.mdfGetOutermostPackage(), 
					theModel.mdfGetOutermostPackage().getOriginalContextUUIDsHavingReplacements(), theIndent);

			writer.write(System.lineSeparator());
			
			// Append primary language
			appendPrimaryLanguage(writer, theModel, theIndent);
			
			writer.write(System.lineSeparator());
			
			// Append extensions
			appendMDFExtensions(writer, theModel, theIndent);
			
			writer.write(System.lineSeparator());
			
			_support.appendCloseElement(writer, addXMIPath("Extension",true), theIndent);
	}

	@Override
	protected String setXMIGSPrefix(String value) {
		// Normalizes to a "gsid." prefix. "gsid.a" stays, "gsid:a" becomes "gsid.a" and "a"
		// becomes "gsid.a". replace changes every "gsid:" in the value, not only the leading one.
		if (value.startsWith("gsid.")){
			return value;
		}else if(value.startsWith("gsid:")){
			return value.replace("gsid:", "gsid.");
		}
		
		return "gsid." + value;
	}

	@Override
	protected String getVectorNS() {
		return _vectorNS;
	}
	
	@Override
	public Collection<XMIExporterVersion> getSupportedVersions() {
		return Arrays.asList(new XMIExporterVersion[]{XMIExporterVersion.V_2_5_1});
	}

	@Override
	public void setXMIVersion(XMIExporterVersion version) throws MDFXMIWriterException {
		// Only V_2_5_1 is accepted. Any other version, and null, throws.
		if(this.getSupportedVersions().contains(version)) {
			this._exporterVersion = version;
		} else {
			throw new MDFXMIWriterException("Unsopported XMI-Version");
		}
	}

	@Override 
	protected IMDFModelBridge<Object, Object, Object> getBridge(){
		return this._bridge;
	}

}
