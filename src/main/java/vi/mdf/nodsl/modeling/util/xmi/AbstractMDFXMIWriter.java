package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.log.Log;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mdf.filesupport.IMDFFileManager;
import aquintos.mdf.xmisynchronize.IGXMIConstants251;
import aquintos.mdf.xmisynchronize.IGXMIConstantsNamespace251;
import aquintos.mdf.xmisynchronize.IGXMIConstantsPath251;
import aquintos.mdf.xmisynchronize.MDFXMIInterruptException;
import aquintos.mdf.xmisynchronize.MDFXMIWriterException;
import aquintos.mdf.xmisynchronize.MDFXMIWriterRuntimeException;
import aquintos.mdf.xmisynchronize.XMIExporterVersion;
import aquintos.utilities.Pair;
import aquintos.utilities.io.Zip64Util;
import aquintos.utilities.status.ResultStatus;
import aquintos.uuid.ComposedUUIDParser;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jmi.model.XmiReader;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFLocale;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.AttributeKey;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRichText;

import vi.mdf.nodsl.modeling.datatypes.IMDFLocalized;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedSVNString;
import vi.mdf.nodsl.modeling.datatypes.IMDFPrimitiveType;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.internal.extension.IMDFExtension;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;
import vi.mdf.nodsl.modeling.util.filesupport.FileActionsInfoViewPrinterRegistry;
import vi.mdf.nodsl.modeling.util.filesupport.importexport.file.ExportFilesEnvironment;
import vi.mdf.nodsl.modeling.util.filesupport.importexport.file.FileExportImportHelper;
import vi.mdf.nodsl.modeling.util.filesupport.importexport.file.FileExportResult;
import vi.mdf.nodsl.modeling.util.filesupport.importexport.richtext.RichTextExportImportHelper;
import vi.mdf.nodsl.modeling.util.filesupport.importexport.richtext.RichTextExportResult;
import vi.mdf.nodsl.modeling.util.xmi.helper.ExtendedZipHelper;
import vi.status.nodsl.base.IResultStatus;

public abstract class AbstractMDFXMIWriter
	implements IMDFXMIWriter, IGXMIConstants251, IGXMIConstantsNamespace251, IGXMIConstantsPath251
{
	private static final String MDFXMI_WRITER_UNKNOWN_ERROR = "MDFXMIWriter.UnknownError";

	private static final String MDFXMI_WRITER_UNEXPECTED_IO_EXCEPTION_TEXT = "MDFXMIWriter.Unexpected_IOException.text";

	/**
	 * byte buffer size when writing files to the zip archive
	 */
	private static final int BUFFER_SIZE = 1024 * 64;

	protected static final String APPLICATIONNAME = "PREEvision";

	/**
	 * Use this locale to save the SVN location.
	 */
	static final Locale SVN_LOCALE_PLACEHOLDER = Locale.forLanguageTag("SVN-LOCALE");

	/**
	 * Middle-Dot
	 */
	public static final char LOCALE_SEPARATOR = (char) 183;

	private Set<RefObject> _selectedElements = null;

	protected XMLSupport _support;

	private boolean _interruptExport = false;

	private Map<String, MDFRichText> _richTexts = new HashMap<>();
	private Map<String, Set<Pair<AttributeKey, MDFObject>>> _richTextOwners = new HashMap<>();
	private Set<MDFFile> _filesToExport = new HashSet<>();
	/**
	 * The branch uuids of the exported objects
	 */
	private Set<String> _branchesToExport = new HashSet<>();
	protected boolean _exportAllFiles;
	protected boolean _doNotExportFilesAndRichtexts = false;
	private boolean _writeCheckoutInformation = true;
	private boolean _copyFlagsFromVersionObject = false;

	private Map<String, String> _longName2XMI11Name = new HashMap<>();

	private IXMIMDFModelFilter _filter = null;

	private boolean _createTempDBForRichTextExport = true;

	protected MDFXMIWriterMode _writerMode = MDFXMIWriterMode.all;

	private List<String> _entriesToRemove = new ArrayList<>();

	protected boolean _isForBackup = false;

	private boolean _ignoreMissingFiles;

	private boolean _writeExplicitCompositionRoleElements = true;

	/**
	 * Helper class implementing default methods for extended zip stream
	 */
	private ExtendedZipHelper _extendedZipHelper = new ExtendedZipHelper();

	@Override
	public IStatus writeModelWithPropagation(File theFile, Set<MDFObject> theModel, Set<MDFObject> modelWithoutChildren) throws MDFXMIWriterException {
		// The defaults here are zip output, no indentation, no authority file and no succession
		// number.
		return writeModelWithPropagation(theFile, theModel, modelWithoutChildren, false, false, (File) null, new NullProgressMonitor());
	}

	@Override
	public IStatus writeModelWithPropagation(File theFile, Set<MDFObject> theModel, Set<MDFObject> modelWithoutChildren, File authorityModelFile) throws MDFXMIWriterException {
		return writeModelWithPropagation(theFile, theModel, modelWithoutChildren, false, false, authorityModelFile, new NullProgressMonitor());
	}

	@Override
	public IStatus writeModel(File theFile, MDFObject theModel) throws MDFXMIWriterException
	{
		// Unlike the propagation overloads, this default writes indented XML into a zip.
		return writeModel(theFile, theModel, false, true, (File) null);
	}

	private IStatus writeModel(File theFile, MDFObject theModel, boolean noZipfile, boolean theIndent, File authorityModelFile) throws MDFXMIWriterException
	{
		return writeModel(theFile, theModel, noZipfile, theIndent, authorityModelFile, -1L, new NullProgressMonitor());
	}

	@Override
	public IStatus writeModel(File theFile, MDFObject theModel, boolean noZipfile, boolean theIndent) throws MDFXMIWriterException
	{
		return writeModel(theFile, theModel, noZipfile, theIndent, (File) null);
	}

	@Override
	public void setSelectedElements(Collection<RefObject> selectedElements)
	{
		// Passing null leaves any earlier selection in place. A selection persists for later
		// writes on this instance.
		if (selectedElements != null)
		{
			this._selectedElements = new HashSet<>();
			this._selectedElements.addAll(selectedElements);
		}
	}

	/**
	 *
	 * Responsible for cutting the a whole model out of the {@code theModel}
	 * object.
	 *
	 * This is helper is needed because if you want to export an element, you have
	 * usually to export all the children elements. <br>
	 * <br>
	 * This method calls the method responsible for saving the model.
	 *
	 * @param theFile
	 *          the file to be used.
	 * @param theModel
	 *          The model that is about to saved. <br>
	 *          <b>NOTE:</b> only the elements that are referenced from this model
	 *          element are saved. Siblings of this element <b>are not</b> saved.
	 * @param modelWithoutChildren
	 *          {@link Set} of sub-elements to exclude from the output file
	 * @param noZipfile
	 *          if {@code true} then the file is written as plain XMI, otherwise
	 *          as ZIP file
	 * @param theIndent
	 *          if {@code true} then indentations will used to create the file
	 * @return returns the result of the XMI write operation as {@link IStatus}.
	 * @throws MDFXMIWriterException
	 *           In any case of error at writing the XMI. The real
	 *           cause of the error
	 *           ({@code ParserConfigurationException}, {@code IOException},...) is
	 *           included as {@code exception} parameter.
	 */
	private IStatus writeModelWithPropagation(File theFile, Set<MDFObject> theModel, Set<MDFObject> modelWithoutChildren,
			boolean noZipfile, boolean theIndent, File authorityModelFile, IProgressMonitor monitor) throws MDFXMIWriterException {
		// The empty check also guards iterator().next() below against NoSuchElementException.
		if (null == theModel || theModel.isEmpty())
		{
			throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.No_model_supplied.text"));
		}

		// This works on a copy, so the caller's set is not modified.
		Set<MDFObject> elements = new HashSet<>(theModel);
		MDFXMIWriterHelper.propagate(elements, elements, true);
		MDFXMIWriterHelper.propagate(elements, modelWithoutChildren, false);
		setSelectedElements(new HashSet<>(elements));
		// Only the first element's outermost package supplies the root, so all given elements are
		// expected to share one package.
		MDFObject mdfObject = theModel.iterator().next();
		MDFObject root = mdfObject.mdfGetOutermostPackage().getRoot();
		// The whole root is written, and setSelectedElements above limits which objects are
		// emitted.
		return writeModel(theFile, root, noZipfile, theIndent, authorityModelFile, -1, monitor);
	}

	/**
	 * Responsible for writing the whole model into a given {@link File}.
	 *
	 * @param theFile
	 *          the file to be used.
	 * @param theModel
	 *          the model (root element) to be written to the file. only the
	 *          elements that are referenced from this model element are saved.
	 *          Siblings of this element are <u>not</u> saved.
	 * @param noZipfile
	 *          {@code true} means no ZIP file that contains the model is
	 *          extended otherwise the extension is used.
	 * @param theIndent
	 *          {@code true} means export with indenting.
	 * @param authorityModelFile
	 *          file that should be packed silently into the output zip
	 *          file (neither it's printed nor has a problem be in the zip).
	 * @param pvSuccessionNumberForFiles 
	 * 			if &gt;=0
	 *          the succession number which should be taken into account for the file exports (for zip).
	 *        
	 * @return returns the result of the XMI write operation as {@link IStatus}
	 *
	 * @throws MDFXMIWriterException
	 *           In any case of error at writing the XMI. The real
	 *           cause of the error
	 *           ({@code ParserConfigurationException}, {@code IOException},...) is
	 *           included as {@code exception} parameter.
	 */
	@Override
	public IStatus writeModel(File theFile, MDFObject theModel, boolean noZipfile, boolean theIndent, File authorityModelFile,
			long pvSuccessionNumberForFiles, IProgressMonitor monitor) throws MDFXMIWriterException
	{
		if (null == theModel)
		{
			throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.No_model_supplied.text"));
		}

		// Because of |=, once this flag is set it stays set on this writer instance for all later
		// calls.
		_copyFlagsFromVersionObject |= !MDFXMIWriterHelper.hasBranchSupport(theModel) && theModel.mdfGetOutermostPackage().hasReusableContainerSupport();

		IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage) theModel.mdfGetOutermostPackage();
		// The three scopes are closed in reverse order. Default values, dynamic loading and scope
		// stay disabled for the whole write, including the zip extras.
		try (MDFAutoCloseable disabledDefaultValue = outermostPackage.execWithDisabledDefaultValueServices())
		{
			try (MDFAutoCloseable disableDynLoad = outermostPackage.execWithDynamicLoadDisabled())
			{
				try (MDFAutoCloseable disableScope = outermostPackage.getMdfScopeHandler().execWithDisabledScope())
				{
					File dir = theFile.getParentFile();
					// The result of mkdirs is ignored. A directory that cannot be created surfaces
					// as an IOException when the file is opened.
					if (dir != null && !dir.isDirectory())
						dir.mkdirs();
					if (noZipfile)
					{
						return writeModelText(theFile, theModel, theIndent, monitor);
					}
					else
					{
						return writeExtendedZipFile(theFile, theModel, theIndent, authorityModelFile, pvSuccessionNumberForFiles, monitor);
					}
				}
			}
		}
	}

	/**
	 * write the export file without zip extension
	 *
	 * @param theFile
	 *          export file
	 * @param theModel
	 *          MDFObject
	 * @param theIndent
	 *          boolean
	 * @return IStatus
	 * @throws MDFXMIWriterException
	 */
	private IStatus writeModelText(File theFile, MDFObject theModel, boolean theIndent, IProgressMonitor monitor)
			throws MDFXMIWriterException {
		try (BufferedOutputStream fs = new BufferedOutputStream(new FileOutputStream(theFile))) {
			return writeModelText(fs, theModel, theIndent, monitor);
		} catch (IOException ex) {
			throw new MDFXMIWriterException(Messages.getString(MDFXMI_WRITER_UNEXPECTED_IO_EXCEPTION_TEXT), ex);
		}
	}

	/**
	 * Write a extended Zipfile of the model
	 *
	 * @param modelFile
	 *          the new file
	 * @param theModel
	 *          model as root MDFObject
	 * @param theIndent
	 * 				  {@code true} means export with indenting.
	 * @param authorityModelFile
	 *          file that should be packed silently into the output zip
	 *          file (neither it's printed nor has a problem be in the zip).
	 * @param pvSuccessionNumberForFiles 
	 * 			if &gt;=0
	 *          the succession number which should be taken into account for the file exports (for zip).
	 * 
	 * @return IStatus with {@link Status#OK_STATUS} if zipfile successful export.
	 * @throws MDFXMIWriterException
	 */
	private IStatus writeExtendedZipFile(File modelFile, MDFObject theModel, boolean theIndent, File authorityModelFile,
			long pvSuccessionNumberForFiles, IProgressMonitor monitor) throws MDFXMIWriterException
	{
		IStatus status = null;
		try (FileOutputStream stream = new FileOutputStream(modelFile))
		{
			status = writeExtendedZipFile(stream, theModel, theIndent, authorityModelFile, modelFile.getAbsolutePath(), pvSuccessionNumberForFiles, monitor);
		} catch (IOException e)
		{
			throw new MDFXMIWriterException(Messages.getString(MDFXMI_WRITER_UNEXPECTED_IO_EXCEPTION_TEXT), e);
		} finally
		{
			// This runs after try-with-resources has closed the stream, so the archive is complete
			// before entries are deleted. Entries queued in _entriesToRemove, such as a
			// half-written "model.cache", are removed from the finished file. It also runs when an
			// exception is being thrown.
			if (!_entriesToRemove.isEmpty())
			{
				try
				{
					Zip64Util.deleteEntry(modelFile, _entriesToRemove);
				}
				finally
				{
					_entriesToRemove.clear();
				}
			}
		}
		return status;
	}

	/**
	 * Write the extended Zip archive
	 *
	 * @param os
	 *          outputstream
	 * @param theModel
	 *          the model
	 * @param theIndent
	 *          if indentation should be used
	 * @param authorityModelFile
	 *          file that should be packed silently into the output zip
	 *          file (neither it's printed nor has a problem be in the zip).
	 * @param pathOfModelFile
	 *          path of model file.
	 * @param pvSuccessionNumberForFiles 
	 * 			if &gt;=0
	 *          the succession number which should be taken into account for the file exports (for zip).
	 *          
	 * @return
	 * @throws MDFXMIWriterException
	 */
	private IStatus writeExtendedZipFile(OutputStream os, MDFObject theModel, boolean theIndent,
			File authorityModelFile, String pathOfModelFile, long pvSuccessionNumberForFiles,
			IProgressMonitor monitor) throws MDFXMIWriterException
	{
		// Entry names are encoded in UTF-8, and writes pass through a 64 KiB buffer.
		try (ZipOutputStream zipOutputArchive = new ZipOutputStream(new BufferedOutputStream(os, BUFFER_SIZE), StandardCharsets.UTF_8)) {
			return writeExtendedZip(zipOutputArchive, theModel, theIndent, authorityModelFile, pathOfModelFile, pvSuccessionNumberForFiles, monitor);
		} catch (IOException e) {
			throw new MDFXMIWriterException(Messages.getString(MDFXMI_WRITER_UNEXPECTED_IO_EXCEPTION_TEXT), e);
		}
	}

	/**
	 * The up to the xmi model attached and from the outside configured files to
	 * the zip outputstream.
	 *
	 * @param zipOutputArchive
	 * @param pvSuccessionNumberForFiles 
	 * 			if &gt;=0
	 *          the succession number which should be taken into account for the file exports .
	 * 
	 * @return
	 */
	private IResultStatus<FileExportResult> writeFiles(ZipOutputStream zipOutputArchive,
			long pvSuccessionNumberForFiles, IProgressMonitor monitor)
	{
		// A backup that is not set to export all files writes no file contents at all.
		if (_isForBackup && !_exportAllFiles)
		{
			return ResultStatus.createOK(new FileExportResult());
		}
		try
		{
			ExportFilesEnvironment exportFilesEnvironment = createExportFilesEnvironment(pvSuccessionNumberForFiles);
			return FileExportImportHelper.exportFiles(zipOutputArchive, exportFilesEnvironment, monitor);
		} finally
		{
			// The collected files are cleared even on failure, so a reused writer does not export
			// them again.
			_filesToExport.clear();
		}
	}

	private ExportFilesEnvironment createExportFilesEnvironment(long pvSuccessionNumberForFiles)
	{
		ExportFilesEnvironment exportFilesEnvironment = ExportFilesEnvironment.create().setFiles(_filesToExport).setOnlyManagedFiles(!_exportAllFiles).setExportForBackup(_isForBackup)
				.setIgnoreMissingFiles(_ignoreMissingFiles);
		// A negative number, such as the -1 the overloads pass, means no succession number is set.
		if (pvSuccessionNumberForFiles >= 0)
		{
			exportFilesEnvironment.setPvSuccNumberForFiles(pvSuccessionNumberForFiles);
		}
		return exportFilesEnvironment;
	}

	/**
	 * Writes the registered rich texts to the zip outputstream.
	 *
	 * @param zipOutputStream
	 * @param outermostPackage
	 *          the {@link MDFOutermostPackage} of the exported model
	 * @param monitor
	 */
	private RichTextExportResult writeRichTextAttributes(ZipOutputStream zipOutputStream,
			MDFOutermostPackage outermostPackage, IProgressMonitor monitor)
	{
		try
		{
			if (_richTexts.isEmpty())
			{
				// Null means that no rich texts were found. This null is passed on to the result
				// printer.
				return null;
			}
			return RichTextExportImportHelper.exportRichTextFiles(zipOutputStream, _richTexts, _richTextOwners,
					outermostPackage, _createTempDBForRichTextExport, false, false, monitor);
		} finally
		{
			// Rich texts are cleared even when the export fails.
			_richTexts.clear();
		}
	}

	/**
	 * @return the default XMI version of this XMI Writer version used for
	 *         serialization.
	 */
	protected abstract XMIExporterVersion getDefaultVersion();

	/**
	 * Returns the version id
	 *
	 * @return version of the export file
	 */
	protected abstract String getVersionID();

	/**
	 * Builds the XML file from anything.
	 *
	 * @param writer
	 *          the parameter theXml to append the XML representation.
	 * @param theModel
	 *          an Object that will be transformed into the XML representation.
	 * @param theIndent
	 *          if {@code true} then the content of {@code theXml} will
	 *          <u>have</u> a indentation.
	 * @param monitor
	 */
	private void buildXML(Writer writer, MDFObject theModel, boolean theIndent, IProgressMonitor monitor) throws IOException
	{
		// The indent is reset so that a reused writer starts at column zero. The parts are written
		// in order: header, content, extensions, then the end tag.
		_support.resetIndent();
		buildDocStartAndHeader(writer, theModel, monitor, theIndent);
		appendXMIContent(writer, theModel, theIndent, monitor);
		writeExtension(writer, theModel, theIndent);
		_support.decreaseIndent();
		buildXMIEnd(writer);
	}

	protected abstract void buildXMIEnd(Writer writer) throws IOException;

	/**
	 * Adds the namespace specific XMI element prefix to the XML element name.
	 *
	 * @param theStartTag
	 *          the name of the XML element that has to be adjusted.
	 *
	 * @return a string that is the XML element name with the assigned
	 *         {@code <xmlns>:} namespace prefix.
	 */
	protected abstract String addXMINamespaceString(String theStartTag);

	/**
	 * Adds the XML model file path as a prefix before the XML element.
	 *
	 * @param theStartTag
	 *          the name of the XML element that has to be adjusted.
	 * @param addHash
	 *          defines if a hash is used for referencing the XML ID of the given
	 *          XML element.
	 *
	 * @return a string of the path to the XML element with the assigned path
	 *         prefix.
	 */
	protected abstract String addXMIPath(String theStartTag, boolean addHash);

	/**
	 * Writes the document start and the header.
	 *
	 * @param writer
	 * @param theModel
	 * @param monitor
	 * @throws IOException
	 */
	protected abstract void buildDocStartAndHeader(Writer writer, MDFObject theModel, IProgressMonitor monitor, boolean indent) throws IOException;

	/**
	 * Attach the complete XMI content with all model trees to the writer.
	 */
	protected abstract void appendXMIContent(Writer theXml, MDFObject theModel, boolean theIndent,
			IProgressMonitor monitor) throws IOException;

	protected abstract String updateNameToVersion(String name);

	protected abstract void writeExtension(Writer writer, MDFObject theModel, boolean theIndent) throws IOException;

	/**
	 * Appends the default locale to the xmi that will be read by the reader.
	 */
	protected void appendPrimaryLanguage(Writer writer, MDFObject theModel, boolean theIndent) throws IOException {
		Map<String, String> languageMap = new HashMap<>();
		MDFLocale primaryLocale = theModel.mdfGetOutermostPackage().getLocalizationSupport().getPrimaryLocale();
		// Nothing is written when no primary locale or language is set.
		if (primaryLocale != null && primaryLocale.mdfGetLanguage() != null) {
			languageMap.put("language", primaryLocale.mdfGetLanguage().toLanguageTag());
			_support.appendEmptyElement(writer, getExtensionTag("primaryLanguage"), true, languageMap, theIndent);
		}
	}

	/**
	 * Appends the model specific extensions of the current version of the model.
	 * To extend this, implement a new {@link IMDFExtension} and register it via
	 * {@link IInternalMDFOutermostPackage#registerMDFExtension(IMDFExtension)}.
	 *
	 * @param writer
	 * @param thaModel
	 * @throws IOException
	 */
	protected void appendMDFExtensions(Writer writer, MDFObject thaModel, boolean indent) throws IOException {
		IInternalMDFOutermostPackage outermost = (IInternalMDFOutermostPackage) thaModel.mdfGetOutermostPackage();
		for (IMDFExtension extension : outermost.getAllMDFExtensions()) {
			_support.appendEmptyElement(writer, getExtensionTag(extension.getId()), true, extension.getAttributes(),
					indent);
		}
	}

	/**
	 * appends the Replacements UUID Map
	 *
	 * @param writer
	 * @param outermostPackage
	 * @param originalContextUUIDsHavingReplacements
	 * @param theIndent
	 */
	protected void appendReplacementUUIDMapAsXML(Writer writer, MDFOutermostPackage outermostPackage,
			Collection<String> originalContextUUIDsHavingReplacements, boolean theIndent)
					throws IOException {
		// One element is written for each original and replacement UUID pair.
		for (String originalContextUUID : originalContextUUIDsHavingReplacements) {
			Collection<String> replacementUUIDs = outermostPackage.getContextUUIDReplacements(originalContextUUID);
			for (String replacementUUID : replacementUUIDs) {
				Map<String, String> originalUUID2Replacement = new HashMap<>();
				originalUUID2Replacement.put("originaluuid", originalContextUUID);
				originalUUID2Replacement.put("replacementuuid", replacementUUID);
				_support.appendEmptyElement(writer, getExtensionTag("ContextUUIDReplacements"), originalUUID2Replacement, theIndent);
			}
		}
	}

	/**
	 * Appends Branch mapping to XML
	 *
	 * @param writer
	 * @param branchesUuid2NameMap
	 * @param theIndent
	 */
	protected void appendBranchMapAsXML(Writer writer, Map<String, String> branchesUuid2NameMap, boolean theIndent)
			throws IOException {
		// Only branches whose UUID was seen in a written object's UUID are emitted.
		for (Map.Entry<String, String> branch2UUIDEntry : branchesUuid2NameMap.entrySet()) {
			if (!_branchesToExport.contains(branch2UUIDEntry.getKey())) {
				// only export branches that are referenced
				continue;
			}
			writer.write("\n");
			Map<String, String> branch2UUID = new HashMap<>();
			branch2UUID.put("uuid", branch2UUIDEntry.getKey());
			branch2UUID.put("branch", XMLSupport.xmlEscape(branch2UUIDEntry.getValue()));
			_support.appendEmptyElement(writer, getExtensionTag("Branch2UUID"), true, branch2UUID, theIndent);
		}
	}

	private String getExtensionTag(String tag) {
		// The tag is qualified with the vector namespace prefix, as "prefix:tag".
		return getNsPrefix(getVectorNS()) + ':' + tag;
	}

	/**
	 * Generates a StringBuffer with the XML version and encoding (UTF-8)
	 * information.
	 *
	 * @return a string with the XML header.
	 */
	protected StringBuilder buildXMLInfo()
		{
			// This declares XML 1.1, not 1.0.
			return new StringBuilder("<?xml version=\"1.1\" encoding=\"UTF-8\" ?>");
		}

	protected abstract String getVectorNS();

	/**
	 * iterates over all of the Objects to add them to the XML representation
	 */
	protected void appendObjectAsXML(final Writer theXml, MDFObject theModel, final boolean theIndent, IProgressMonitor monitor)
	{
		MDFXMIWriterHelper.iterateIterative(theModel, new MDFXMIModelTraverseVisitor(theXml, theIndent, monitor, this));
	}

	protected void writeClosingObjectXMLTag(final Writer theXml, final boolean theIndent, MDFObject toWrite)
	{
		try
		{
			_support.appendCloseElement(theXml, MDFXMIWriterHelper.getXMI11Name(toWrite, this._longName2XMI11Name, this), theIndent);
			theXml.write("\n");
		}
		catch (IOException e)
		{
			throw new MDFXMIWriterRuntimeException(e);
		}
	}

	protected void writeOpenObjectWithoutContent(final Writer theXml, final boolean theIndent, MDFObject toWrite)
	{
		Map<String, CharSequence> attrMap = fillAttributeMap((InternalMDFObject) toWrite);
		addNonCompositeRelations(toWrite, attrMap);
		{
			try
			{
				_support.appendEmptyElement(theXml, attrMap, MDFXMIWriterHelper.getXMI11Name(toWrite, this._longName2XMI11Name, this), theIndent);
				theXml.write("\n");
			}
			catch (IOException e)
			{
				throw new MDFXMIWriterRuntimeException(e);
			}
		}
	}

	protected void writeOpenObjectXMLTag(final Writer theXml, final boolean theIndent, MDFObject toWrite)
	{
		Map<String, CharSequence> attrMap = fillAttributeMap((InternalMDFObject) toWrite);
		addNonCompositeRelations(toWrite, attrMap);
		{
			try
			{
				_support.appendOpenElement(theXml, MDFXMIWriterHelper.getXMI11Name(toWrite, this._longName2XMI11Name, this), attrMap, theIndent);
				theXml.write("\n");
			}
			catch (IOException e)
			{
				throw new MDFXMIWriterRuntimeException(e);
			}
		}
	}

	protected boolean isWriteObject(MDFObject object)
	{
		// The selection is checked first. Removed objects are logged and skipped even when
		// selected.
		if (null != this._selectedElements && !this._selectedElements.contains(object))
		{
			return false;
		}
		else
		{
			if (object.refIsRemoved())
			{
				Log.errorMessage("skipping object that has already been removed", new Object[0]);
				return false;
			}
			return _filter == null || !_filter.isMetaClassFiltered(object);
		}
	}

	@Override
	public void setWriteExplicitCompositionRoleElements(boolean writeExplicitCompositionRoleElements)
	{
		_writeExplicitCompositionRoleElements = writeExplicitCompositionRoleElements;
	}

	protected void closeRelation(final Writer theXml, final boolean theIndent, String roleNameFullyQualified)
	{
		// Open and close use the same flag, so the role tags stay balanced.
		if (_writeExplicitCompositionRoleElements)
		{
			String nameRel = getXMI11Name(roleNameFullyQualified);
			try
			{
				_support.appendCloseElement(theXml, nameRel, theIndent);
				theXml.write("\n");
			}
			catch (IOException e)
			{
				throw new MDFXMIWriterRuntimeException(e);
			}
		}
	}

	protected void openRelation(final Writer theXml, final boolean theIndent, String roleNameFullyQualified)
	{
		if (_writeExplicitCompositionRoleElements)
		{
			String nameRel = getXMI11Name(roleNameFullyQualified);
			try
			{
				_support.appendOpenElement(theXml, nameRel, null, theIndent);
				theXml.write("\n");
			}
			catch (IOException e)
			{
				throw new MDFXMIWriterRuntimeException(e);
			}
		}
	}

	private String getXMI11Name(String longName)
	{
		String result = _longName2XMI11Name.get(longName);
		if (result == null)
		{
			// longName must contain a '.'. Otherwise substring(0, -1) throws
			// StringIndexOutOfBoundsException.
			String relationOwner = longName.substring(0, longName.lastIndexOf('.'));
			XmiReader xmiReader = getBridge().getXMIReader();
			Class<? extends RefObject> class4LocalName = xmiReader.getClass4LocalName(relationOwner);
			if (class4LocalName == null)
			{
				// If the qualified owner is unknown, the simple name after the last dot is tried.
				// For example, "a.b.Owner.role" gives owner "a.b.Owner" and falls back to "Owner".
				class4LocalName = xmiReader.getClass4LocalName(relationOwner.substring(relationOwner.lastIndexOf('.') + 1));
			}

			String nsURI = MDFObjectUtil.getNsURI(class4LocalName.asSubclass(MDFObject.class), getBridge().getGenericExtend());
			String nsPrefix = getNsPrefix(nsURI);
			result = nsPrefix + ":" + MDFXMIWriterHelper.shrinkName(longName);
			// Results are cached per long name, so the reader lookup happens once per role.
			_longName2XMI11Name.put(longName, result);
		}
		return result;
	}

	protected abstract IMDFModelBridge<Object, Object, Object> getBridge();

	/**
	 * prepends the GS Prefix to the UUID
	 *
	 * @param id
	 *          uuid
	 * @return the prefixed id
	 */
	protected abstract String setXMIGSPrefix(String id);

	/**
	 * Save all attributes of the current MDFObject in a Map
	 *
	 * @param theElement
	 *          The current MDFObject that will provide the attributes.
	 * @return list of attributes and associations of the MDFObject
	 */
	private Map<String, CharSequence> fillAttributeMap(InternalMDFObject theElement)
	{
		// do not depend on consistent attribute name output order! Hash Map does
		// not
		// guarantee that!
		Map<String, CharSequence> attrMap = new TreeMap<>();
		MDFAttributeInfo[] attributeInfos = theElement.mdfGetClass().mdfGetAttributeInfos();
		for (MDFAttributeInfo mdfAttributeInfo : attributeInfos)
		{
			handleAttribute(theElement, attrMap, mdfAttributeInfo);
		}

		// The id is put after the attributes, so it overwrites an attribute whose key has the same
		// name.
		String value = setXMIGSPrefix(theElement.getXMIID());
		attrMap.put(addXMINamespaceString("id"), value);

		if(!((IInternalMDFOutermostPackage) theElement.mdfGetOutermostPackage()).areUUIDsDisabled()) {
			String uuid = theElement.getUUID();
			// Branch UUIDs collected here later limit appendBranchMapAsXML. Objects must therefore
			// be written before the branch map.
			String branchUUID = ComposedUUIDParser.extractBranchUUID(uuid);
			if (branchUUID != null) {
				_branchesToExport.add(branchUUID);
			}
			if (uuid != null) {
				attrMap.put(addXMINamespaceString("uuid"), uuid);
			}
		}

		if (isWriteCheckoutInformation()) {
			MDFXMIWriterHelper.writeCheckoutInformation(theElement, attrMap, _copyFlagsFromVersionObject);
		}

		// Unless all files are exported, only files that the model's file manager manages are
		// queued. Without a file manager, none are queued.
		if (theElement instanceof MDFFile) {
			if (this._exportAllFiles) {
				this._filesToExport.add((MDFFile) theElement);
			} else {
				IMDFFileManager fileManager = theElement.mdfGetOutermostPackage().getFileManager();
				if (fileManager != null && fileManager.isManagedFile((MDFFile) theElement)) {
					this._filesToExport.add((MDFFile) theElement);
				}
			}
		}
		return attrMap;
	}

	private void handleAttribute(InternalMDFObject theElement, Map<String, CharSequence> attrMap, MDFAttributeInfo attributeInfo) {
		if (attributeInfo.isVolatile())
		{
			return;
		}
		String attributeName = attributeInfo.getName();
		if (_filter != null && _filter.isMetaAttributeFiltered(attributeName, theElement))
		{
			return;
		}
		try
		{
			Object attributeValue = theElement.mdfGetValueObject(attributeInfo);
			// The initial-value check sees the raw value, so a null that equals the initial value
			// is skipped before it would become "".
			if (isDoNotExportInitalValue(theElement, attributeInfo, attributeValue))
			{
				// values equal to the initial value are not exported
				return;
			}
			if (attributeValue == null) {
				attributeValue = "";
			}
			if (attributeValue instanceof IMDFLocalized<?>)
			{
				addLocalized(theElement, attrMap, attributeName, (IMDFLocalized<?>) attributeValue);
				return;
			}
			String value = null;
			if (attributeValue instanceof Date)
			{
				value = MDFObjectUtil.convertToString((Date) attributeValue);
			}
			else
			{
				value = XMLSupport.xmlEscape(MDFObjectUtil.getStringValue(attributeValue));
				// Rich-text values are recorded here so their content can be exported as separate
				// zip entries.
				registerRichText(theElement, AttributeKey.getOrCreate(attributeName), attributeValue);
			}
			// Primitive types replace the escaped string with their own conversion, which is not
			// passed through xmlEscape.
			if (attributeValue instanceof IMDFPrimitiveType)
			{
				value = ((IMDFPrimitiveType) attributeValue).convertToString();
			}
			attrMap.put(attributeName, value);
		} catch (IllegalArgumentException e)
		{
			Log.logException("error on refGetAttributeValue", e, new Object[0]);
		}
	}

	protected boolean isDoNotExportInitalValue(InternalMDFObject theElement, MDFAttributeInfo attributeInfo, Object attributeValue)
	{
		return theElement.mdfIsInitialValue(attributeInfo, attributeValue);
	}

	private void registerRichText(InternalMDFObject theElement, AttributeKey attributeKey, Object attributeValue)
	{
		if (!(attributeValue instanceof MDFRichText))
		{
			return;
		}
		MDFRichText richText = (MDFRichText) attributeValue;
		_richTexts.put(richText.getUUID(), richText);
		_richTextOwners.computeIfAbsent(richText.getUUID(), k -> new HashSet<>()).add(new Pair<>(attributeKey, theElement));
	}

	private void addLocalized(InternalMDFObject theElement, Map<String, CharSequence> attrMap, String attributeName,
			IMDFLocalized<?> value)
	{
		for (Locale locale : value.containedLocales())
		{
			// The key is the attribute name, the middle dot, then the locale string. For example,
			// attribute "name" with a locale string "de" gives "name·de".
			String composedName = attributeName + LOCALE_SEPARATOR + MDFObjectUtil.convertToString(locale);
			Object localizedValue = value.getValue(locale);
			// Locales whose value is null produce no attribute.
			if (localizedValue != null)
			{
				attrMap.put(composedName, XMLSupport.xmlEscape(localizedValue.toString()));
				registerRichText(theElement, AttributeKey.getOrCreate(attributeName, locale), localizedValue);
			}
		}
		if (value instanceof IMDFLocalizedSVNString)
		{
			Locale svnLocale = ((IMDFLocalizedSVNString) value).getSvnLocale();
			// The SVN location is stored under the placeholder locale's tag, using the same
			// separator.
			String composedName = attributeName + LOCALE_SEPARATOR + SVN_LOCALE_PLACEHOLDER.toLanguageTag();
			attrMap.put(composedName, svnLocale.toLanguageTag());
		}
	}

	/**
	 * This method adds all non composite relations (also Collections of Objects)
	 * to the AttributeMap. Note: They are added without NS Prefix.
	 *
	 * @param theElement
	 *          The current MDFObject.
	 * @param theAttrMap
	 *          The current AttributeMap
	 *
	 */
	private void addNonCompositeRelations(final MDFObject theElement, Map<String, CharSequence> theAttrMap)
	{
		for (MDFReference reference : theElement.mdfReferences(
				EnumSet.of(MDFReferenceIteratorKind.ALL_ASSOCIATIONS, MDFReferenceIteratorKind.COMPOSITE_PARENT)))
		{
			String roleName = reference.getRoleName();

			String roleNameFully = reference.getRoleNameFullyQualified();
			if (_filter != null && _filter.isMetaReferenceFiltered(roleNameFully, theElement))
			{
				continue;
			}
			for (MDFObject relationObject : reference)
			{
				// References to objects outside the selection, or of a filtered meta class, are
				// dropped, so the output holds no dangling ids.
				if ((_selectedElements == null || _selectedElements.contains(relationObject))
						&& (_filter == null || !_filter.isMetaClassFiltered(relationObject)))
				{
					addToAttributeMap(theAttrMap, roleName, relationObject);
				}
			}
		}
	}

	private void addToAttributeMap(Map<String, CharSequence> theAttrMap, String relName, RefObject relationObject)
	{
		if (relationObject.refIsRemoved())
		{
			Log.errorMessage("skipping object that has already been removed", new Object[0]);
			return;
		}

		CharSequence charSequence = theAttrMap.get(relName);
		// Relation values are kept as StringBuilder, and attribute values are plain strings. An
		// attribute with the same name wins, and the relation is logged and skipped.
		if (charSequence != null && !(charSequence instanceof StringBuilder))
		{
			Log.errorMessage("{0} is an attribute and also a relation", new Object[] { relName });
			return;
		}

		StringBuilder stringBuilder = (StringBuilder) charSequence;
		if (stringBuilder == null)
		{
			stringBuilder = new StringBuilder();
			theAttrMap.put(relName, stringBuilder);
		}
		else
		{
			// Several targets of one role share one attribute, separated by spaces. For example,
			// two targets give "id1 id2".
			stringBuilder.append(" ");
		}
		stringBuilder.append(setXMIGSPrefix(relationObject.getXMIID()));
	}

	protected abstract String getNsURI(MDFObject model);

	protected abstract String getNsPrefix(String string);

	@Override
	public void setFilter(IXMIMDFModelFilter theFilter)
	{
		this._filter = theFilter;
	}

	IXMIMDFModelFilter getFilter()
	{
		return this._filter;
	}

	/**
	 *
	 * If set to true an external RichTextDB is created
	 *
	 * @param createTempDB
	 *          use false only if only a single file is exported, and if no RTF
	 *          CommandStack clear is expected.
	 */
	@Override
	public void setCreateTempDbForRichTextExport(boolean createTempDB)
	{
		_createTempDBForRichTextExport = createTempDB;
	}

	@Override
	public boolean isCreateTempDbForRichTextExport()
	{
		return _createTempDBForRichTextExport;
	}

	@Override
	public boolean isWriteCheckoutInformation()
	{
		return _writeCheckoutInformation;
	}

	@Override
	public void setWriteCheckoutInformation(boolean writeCheckoutInformation)
	{
		this._writeCheckoutInformation = writeCheckoutInformation;
	}

	@Override
	public void setInterruptExport(boolean interruptExport)
	{
		this._interruptExport = interruptExport;
	}

	public boolean isInterruptExport()
	{
		return _interruptExport;
	}

	private IStatus writeModelText(OutputStream os, MDFObject theModel, boolean theIndent, IProgressMonitor monitor)
			throws MDFXMIWriterException {
		// Closing this writer also closes the given stream.
		try (Writer w = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
			buildXML(w, theModel, theIndent, monitor);
		} catch (MDFXMIInterruptException e) {
			Log.logException(Messages.getString(MDFXMI_WRITER_UNKNOWN_ERROR), e, new Object[0]);
			return new Status(IStatus.ERROR, "vi.mdf.nodsl.modeling.legacy.util",
					Messages.getString(MDFXMI_WRITER_UNKNOWN_ERROR));
		} catch (IOException ex) {
			// pass through, we are not expecting this here
			throw new MDFXMIWriterException(Messages.getString(MDFXMI_WRITER_UNEXPECTED_IO_EXCEPTION_TEXT), ex);
		}
		return Status.OK_STATUS;
	}

	private IStatus writeExtendedZip(ZipOutputStream zipOutputArchive, MDFObject theModel, boolean theIndent,
			File authorityModelFile, String pathOfModelFile, long pvSuccessionNumberForFiles, IProgressMonitor monitor)
			throws MDFXMIWriterException {
		IStatus status = Status.OK_STATUS;
		IStatus writeStatus = Status.OK_STATUS;
		try {
			// The cache is written first. An ERROR here is only remembered, so the XMI is still
			// written. When the cache is skipped, the result is CANCEL_STATUS, which is not ERROR
			// and leaves status OK.
			writeStatus = writeModelCache(theModel, zipOutputArchive);
			if (writeStatus.getSeverity() == IStatus.ERROR) {
				// Do not exit here but remember the status
				status = writeStatus;
			}

			writeStatus = writeModel(theModel, theIndent, zipOutputArchive, pvSuccessionNumberForFiles, monitor);
			// An IOException carried inside the status is rethrown as an exception. Any other
			// error is returned instead, and an earlier cache error takes precedence over it.
			if (IStatus.ERROR == writeStatus.getSeverity()) {
				if (writeStatus.getException() instanceof IOException) {
					throw new MDFXMIWriterException(Messages.getString(MDFXMI_WRITER_UNEXPECTED_IO_EXCEPTION_TEXT),
							(Exception) writeStatus.getException());
				}
				if (status.isOK()) {
					status = writeStatus;
				}
				// This return skips the authority model, DB infos, build info and properties
				// entries.
				return status;
			}
			_extendedZipHelper.getAuthorityModelHelper().writeAuthorityModelFile(authorityModelFile, pathOfModelFile, zipOutputArchive, _entriesToRemove);
			_extendedZipHelper.getDbInfosHelper().writeDbInfos(zipOutputArchive, _entriesToRemove);
			_extendedZipHelper.getBuildInfoHelper().writeBuildInfo(zipOutputArchive);
			_extendedZipHelper.getModelPropertiesHelper().writeProperties(zipOutputArchive, _entriesToRemove);

		} catch (IOException e) {
			throw new MDFXMIWriterException(Messages.getString(MDFXMI_WRITER_UNEXPECTED_IO_EXCEPTION_TEXT), e);
		}
		return status;
	}

	/**
	 * As soon as the model is exported this method will write a info file to the
	 * zip archive.
	 * <p>
	 * Sets the file with the build information.
	 *
	 * @param versionFile
	 */
	@Override
	public void setBuildInfoFile(File versionFile)
	{
		_extendedZipHelper.getBuildInfoHelper().setBuildInfoFile(versionFile);
	}

	private IResultStatus<FileExportResult> writeFilesAndRichTexts(MDFObject model, ZipOutputStream zipOutputArchive,
			long pvSuccessionNumberForFiles, IProgressMonitor monitor)
	{
		if (_doNotExportFilesAndRichtexts)
		{
			return ResultStatus.createOK();
		}
		RichTextExportResult richTextExportResult = writeRichTextAttributes(zipOutputArchive, model.mdfGetOutermostPackage(), monitor);
		IResultStatus<FileExportResult> fileExportResult = writeFiles(zipOutputArchive, pvSuccessionNumberForFiles, monitor);

		// Export results are printed only for non-backup exports.
		if (!_isForBackup)
		{
			FileActionsInfoViewPrinterRegistry.getResultPrinter().mergeAndPrintExportResults(richTextExportResult, fileExportResult.getResult());
		}
		return fileExportResult;
	}

	private IStatus writeModel(MDFObject model, boolean indent, ZipOutputStream zipOutputArchive,
			long pvSuccessionNumberForFiles, IProgressMonitor monitor)
	{
		ZipEntry entry = new ZipEntry("model.xmi");
		// This stays CANCEL_STATUS in onlyModelCache mode. CANCEL is not ERROR, so files and rich
		// texts are still written after the empty "model.xmi" entry.
		IStatus status = Status.CANCEL_STATUS;
		if (_writerMode == MDFXMIWriterMode.onlyXml || _writerMode == MDFXMIWriterMode.all)
		{
			try
			{
				zipOutputArchive.putNextEntry(entry);
				// This writer is left open, because closing it would close the whole zip archive.
				// The flush below must come before closeEntry, or bytes still held in the 64 KiB
				// buffer would be missing from "model.xmi".
				Writer writer = new BufferedWriter(new OutputStreamWriter(zipOutputArchive, StandardCharsets.UTF_8), BUFFER_SIZE);
				buildXML(writer, model, indent, monitor);

				writer.flush();
				status = ResultStatus.createOK("model.xmi");
				zipOutputArchive.closeEntry();
			} catch (IOException e) {
				Log.logException("", e, new Object[0]);
				status = ResultStatus.createError("model.xmi", e.getLocalizedMessage(), e);
			}
		}
		else
		{
			// An empty "model.xmi" entry is still created, so the archive always contains it.
			try
			{
				zipOutputArchive.putNextEntry(entry);
				zipOutputArchive.closeEntry();
			}
			catch (IOException e)
			{
				status = ResultStatus.createError("model.xmi", Messages.getString(MDFXMI_WRITER_UNEXPECTED_IO_EXCEPTION_TEXT), e);
			}
		}

		// We only write files and richtexts if we have successfully written the
		// model.xmi
		if (status.getSeverity() != IStatus.ERROR)
		{
			IResultStatus<FileExportResult> writeFilesAndRichTexts = writeFilesAndRichTexts(model, zipOutputArchive,
					pvSuccessionNumberForFiles, monitor);
			if (!writeFilesAndRichTexts.isOK())
			{
				return writeFilesAndRichTexts;
			}
		}

		return status;
	}

	private IStatus writeModelCache(MDFObject model, ZipOutputStream zipOutputArchive)
	{
		IStatus status = Status.CANCEL_STATUS;

		IInternalMDFOutermostPackage outermostPackageImpl = (IInternalMDFOutermostPackage) model
				.mdfGetOutermostPackage();

		// The cache serializes the whole outermost package. For that reason it is written only for
		// an unselected, unfiltered export whose root is the model root.
		if (_selectedElements == null && _filter == null
				&& ((_writerMode == MDFXMIWriterMode.onlyModelCache) || (_writerMode == MDFXMIWriterMode.all))
				&& outermostPackageImpl.getRoot().mdfIsModelRoot())
		{

			ZipEntry modelCache = new ZipEntry("model.cache");
			try
			{
				zipOutputArchive.putNextEntry(modelCache);
				status = writeModelCacheToStream(zipOutputArchive, outermostPackageImpl);
			}
			catch (IOException e)
			{
				status = ResultStatus.createError("model.cache", e.getLocalizedMessage(), e);
			}

		}
		return status;
	}

	private IStatus writeModelCacheToStream(ZipOutputStream zipOutputArchive,
			IInternalMDFOutermostPackage outermostPackageImpl)
	{
		try
		{
			// The ObjectOutputStream is never closed, because closing it would also close the
			// shared zip stream. Flushing it pushes the buffered bytes into the current entry, and
			// closeEntry then ends "model.cache".
			ObjectOutputStream cacheOutputStream = new ObjectOutputStream(new BufferedOutputStream(zipOutputArchive, BUFFER_SIZE));
			outermostPackageImpl.writeModel(cacheOutputStream, new SerializationConfiguration(null, false, !this.isWriteCheckoutInformation(), false, 2));
			cacheOutputStream.flush();
			zipOutputArchive.closeEntry();
		} catch (IOException | NullPointerException ex) {
			Log.logException("Cache file could not be written. So we throw cache away.", ex, new Object[0]);
			// The partly written entry cannot be taken back out of an open ZipOutputStream. Its
			// name is queued instead and deleted from the file once the archive is closed.
			_entriesToRemove.add("model.cache"); // cache could be damaged!
			return ResultStatus.createError(Messages.getString("MDFXMIWriter.writingCacheFailed"),
					"vi.mdf.nodsl.modeling.legacy.util", 9999, ex, "model.cache");
		}
		return Status.OK_STATUS;
	}

	/**
	 * Gives the DB infos of the Model to the meta data zip file_<br>
	 *
	 * @param dbInfos
	 *          a zipped file with description of the mounted databases for the
	 *          current session.
	 */
	@Override
	public void setDBInfos(String dbInfos)
	{
		_extendedZipHelper.getDbInfosHelper().setDBInfos(dbInfos);
	}

	/**
	 * Sets the {@link MDFXMIWriterMode}; with {@link MDFXMIWriterMode#all}
	 * (the default) xml and cache are written.
	 */
	@Override
	public void setWriteObjectStream(MDFXMIWriterMode writeObjectStream)
	{
		this._writerMode = writeObjectStream;
	}

	@Override
	public void exportAllFiles(boolean value)
	{
		this._exportAllFiles = value;
	}

	@Override
	public void setIsForBackup(boolean value)
	{
		this._isForBackup = value;
	}

	@Override
	public void setExportFilesAndRichtexts(boolean value)
	{
		// The flag is stored inverted, so true means files and rich texts are exported.
		this._doNotExportFilesAndRichtexts = !value;
	}

	@Override
	public void setIgnoreMissingFiles(boolean ignoreMissingFiles) {
		this._ignoreMissingFiles = ignoreMissingFiles;
	}

	@Override
	public void addProperties(Properties properties)
	{
		_extendedZipHelper.getModelPropertiesHelper().addProperties(properties);
	}

}
