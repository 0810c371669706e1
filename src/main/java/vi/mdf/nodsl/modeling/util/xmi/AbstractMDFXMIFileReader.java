/*
 * Reads a model from an XMI file, a URL or a raw reader by SAX-parsing it with this instance as
 * the content handler, whose callbacks subclasses supply. The File path first tries a serialized
 * cache inside a ZIP archive and falls back to XMI parsing. It then imports rich texts for
 * archives and takes the single root from the bridge. Per-read state lives in instance fields
 * (monitor, status, bridge, authority mode, flags) that the SAX callbacks read, so one instance
 * serves one read at a time. The File-based read resets those fields in its finally block.
 * evaluateHeaders reuses the same parser setup with the evaluate flag so the handler can stop
 * after the headers.
 */
package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.log.Log;
import aquintos.log.time.GTimeSupport;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mdf.xmisynchronize.MDFXMIReaderException;
import aquintos.utilities.fileaccess.ExtendedModelArchiveFile;
import aquintos.utilities.fileaccess.FileUtil;
import aquintos.utilities.fileaccess.IReader;
import aquintos.utilities.io.AuthorityMode;
import aquintos.utilities.io.ZIPUtil;
import aquintos.utilities.service.IShortTermedServiceUse;
import aquintos.utilities.service.MandatoryOSGiServiceUse;
import aquintos.utilities.status.MultiResultStatus;
import aquintos.utilities.status.ResultStatus;

import com.elredor.generalStore.model.MDFIncorrectSerializationException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.Set;

import javax.xml.XMLConstants;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.serialization.IMDFSerializedCacheReader;
import vi.mdf.nodsl.modeling.util.MDFLegacyUtilActivator;
import vi.mdf.nodsl.modeling.util.filesupport.importexport.richtext.RichTextExportImportHelper;
import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager;
import vi.mdf.nodsl.modeling.util.xmi.helper.MDFXMIFileReaderFlags;
import vi.status.nodsl.base.IResultStatus;

public abstract class AbstractMDFXMIFileReader extends DefaultHandler implements IMDFReader {
	
	/**
	 * Polled for cancellation between the steps of a File read; evaluateHeaders replaces it with a
	 * NullProgressMonitor.
	 */
	protected IProgressMonitor _monitor;
	/**
	 * Collects the statuses of the current read; read(IReader) only creates it when null, while
	 * readInternal and evaluateHeaders always replace it.
	 */
	protected MultiStatus _status = null;
	/**
	 * Model the parse fills; may be null, in which case a cache read takes the bridge of the
	 * package it deserializes, and it is cleared after every File read.
	 */
	protected IMDFModelBridge<?, ?, ?> _bridge;
	/** The bridge of the last file or URL read, which that read no longer holds in _bridge. */
	private IMDFModelBridge<?, ?, ?> _lastReadBridge;
	protected AuthorityMode _authorityMode;
	/**
	 * Filled by the handler during evaluateHeaders and replaced at the start of each evaluation.
	 */
	protected MDFXMIEvaluationResult _result = new MDFXMIEvaluationResult();
	protected MDFXMIFileReaderFlags _readerFlags = new MDFXMIFileReaderFlags();
	/**
	 * Stays empty unless a subclass assigns a report.
	 */
	protected Optional<RobustModeSkippedElementsReport> _robustModeSkippedElementsReport = Optional.empty();
	private static final String MDFXMI_READ_WAS_CANCELED = "MDFXMIRead was canceled.";
	
	/**
	 * Thrown from handler callbacks to abort the SAX parse; read(IReader) catches it and returns
	 * the status gathered so far, just as on normal completion.
	 */
	protected static class FileReadingCanceledException extends SAXException {
		private static final long serialVersionUID = -7396504633331864301L;

		public FileReadingCanceledException() {
			super();
		}
	}

	@Override
	public IResultStatus<MDFObject> read(final File modelFile, final IProgressMonitor monitor,
			final IMDFModelBridge<?, ?, ?> modelBridge) throws MDFXMIReaderException {
		return read(modelFile, monitor, modelBridge, AuthorityMode.DISABLED, false);
	}

	@Override
	public void ignoreNewestRevisionFlag(final boolean ignoreNewestRevisionFlag) {
		_readerFlags.setIgnoreNewestRevisionFlag(ignoreNewestRevisionFlag);
	}
	
	protected static IReader createReader(final File modelFile) throws IOException {
		return XMIReaderUtil.createFileReader(modelFile);
	}
	
	@Override
	public IStatus read(final IReader reader, final IProgressMonitor monitor,
			final IMDFModelBridge<?, ?, ?> modelBridge, final AuthorityMode authorityMode,
			final boolean fixBranchRevision) throws MDFXMIReaderException, SAXException, IOException {
		// These fields are assigned before parsing because the SAX callbacks on this instance read
		// them.
		_bridge = modelBridge;
		_readerFlags.setFixRevisionBranch(fixBranchRevision);
		_authorityMode = authorityMode;
		_monitor = monitor;
		/* Creates multi status */
		if (_status == null) {
			_status = new MultiStatus("vi.mdf.nodsl.modeling.legacy.util", IStatus.OK, "", null);
		}
		final XMLReader xmlReader = createXmlReader();
		xmlReader.setContentHandler(this);
		try {
			if (_bridge != null) {
				// The whole parse runs inside one operation of the outermost package, which
				// try-with-resources closes even when parsing throws.
				try (final MDFAutoCloseable state = ((IInternalMDFOutermostPackage) _bridge.getGenericExtend())
						.operation()) {
					xmlReader.parse(new InputSource(reader.getReader()));
				}
			}
			else {
				xmlReader.parse(new InputSource(reader.getReader()));
			}
		}
		catch (final FileReadingCanceledException e) {
			return _status;
		}
		return _status;
	}

	@Override
	public IResultStatus<MDFObject> read(final File modelFile, final IProgressMonitor monitor,
			final IMDFModelBridge<?, ?, ?> modelBridge, final AuthorityMode authorityMode,
			final boolean fixBranchRevision) throws MDFXMIReaderException {
		// Set here because readInternal checks _monitor directly rather than its monitor
		// parameter.
		_monitor = monitor;
		try {
			return readInternal(modelFile, monitor, modelBridge, authorityMode, fixBranchRevision);
		}
		catch (final IOException | SQLException e) {
			throw new MDFXMIReaderException(MessageFormat.format("Can not read from File {0}", modelFile.getAbsolutePath()), e);
		}
		finally {
			Log.printInfoText("Read model {0} {1}", modelFile.getAbsolutePath(), "done.");
			_lastReadBridge = _bridge;
			_bridge = null;
			_readerFlags.setFixRevisionBranch(false);
			_authorityMode = AuthorityMode.DISABLED;
		}
	}

	public IResultStatus<MDFObject> readInternal(final File modelFile, final IProgressMonitor monitor,
			final IMDFModelBridge<?, ?, ?> modelBridge, final AuthorityMode authorityMode,
			final boolean fixBranchRevision) throws IOException, MDFXMIReaderException, SQLException {
		Log.printInfoText("Read model {0}...", modelFile.getAbsolutePath());
		_status = new MultiStatus("vi.mdf.nodsl.modeling.legacy.util", IStatus.OK,
				MessageFormat.format("Reading model from file {0}", modelFile.getAbsolutePath()), null);
		// Only ZIP archives are checked for a serialized cache; plain XMI files always go through
		// the parser.
		final boolean isZipArchive = ZIPUtil.isZipArchive(modelFile);
		// Reset before the cache attempt because readModelFromFile and the sync check both depend
		// on this flag.
		_readerFlags.setReadModelFromCache(false);
		tryReadFromCache(modelFile, authorityMode, isZipArchive);
		if (_monitor.isCanceled()) {
			return ResultStatus.createCancel(MDFXMI_READ_WAS_CANCELED);
		}
		if (!_readerFlags.isReadModelFromCache()) {
			// The XMI is parsed only when no cache was loaded, e.g. when the archive has no cache
			// entry or authority mode is enabled.
			readModelFromFile(modelFile, monitor, modelBridge, authorityMode, fixBranchRevision);
		}
		
		// Rich texts of an archive are imported whether the model came from the cache or from XMI.
		if (isZipArchive) {
			final IResultStatus<MDFObject> result = readZipArchive(modelFile, monitor);
			if (!result.isOK()) {
				return result;
			}
		}
		if (_monitor.isCanceled()) {
			return ResultStatus.createCancel(MDFXMI_READ_WAS_CANCELED);
		}
		// Needs _bridge to have been set by the parse or the cache read.
		MultiResultStatus<MDFObject> result = extractRootArtifact(modelFile);
		if (!result.isOK()) {
			return result;
		}
		final MDFObject root = result.getResult();
		// Errors recorded in _status during parsing turn the result into an error that still
		// carries the root and all child statuses.
		if (_status.getSeverity() == IStatus.ERROR) {
			final MultiResultStatus<MDFObject> errorStatus = MultiResultStatus.createError(root,
					MessageFormat.format("There are errors while reading model from file {0}",
							modelFile.getAbsolutePath()),
					null);
			errorStatus.addAll(_status);
			return errorStatus;
		}
		else if (!_readerFlags.isReadModelFromCache()) {
			((IInternalMDFOutermostPackage) root.mdfGetOutermostPackage()).checkStructuredSync();
		}
		return MultiResultStatus.create(_status.getMessage(), root);
	}

	/**
	 * Example: zero roots give an error with a null result; two roots outside robust mode give an
	 * error carrying the first root the set iterates; two roots in robust mode, or exactly one
	 * root, give OK with that first root.
	 */
	private MultiResultStatus<MDFObject> extractRootArtifact(final File modelFile) {
		final Set<MDFObject> roots = _bridge.getGenericExtend().getRoots();
		MultiResultStatus<MDFObject> errorStatus = null;
		if (roots.size() != 1) {
			if (roots.isEmpty()) {
				errorStatus = MultiResultStatus.createError(null,
						MessageFormat.format("Could not read model from file {0}", modelFile.getAbsolutePath()),
						null);
				errorStatus.addAll(_status);
				return errorStatus;
			}
			if (!isRobustMode()) {
				errorStatus = MultiResultStatus.createError(roots.iterator().next(),
						MessageFormat.format("There are multiple roots after reading from file {0}",
								modelFile.getAbsolutePath()),
						null);
				errorStatus.addAll(_status);
				return errorStatus;
			}
		}
		return MultiResultStatus.create(Status.OK_STATUS, roots.iterator().next());
	}

	private IResultStatus<MDFObject> readZipArchive(final File modelFile, final IProgressMonitor monitor)
			throws SQLException {
		// The rich-text database connection is closed before the import and again after the
		// cleanup.
		MDFRichTextLocalDataBaseManager.closeConnection(_bridge.getGenericExtend());
		RichTextExportImportHelper.importAllRichTexts(modelFile,
				_bridge.getGenericExtend().getRichTextWorkspaceDirectory().getAbsolutePath(), monitor);
		if (_monitor.isCanceled()) {
			return ResultStatus.createCancel(MDFXMI_READ_WAS_CANCELED);
		}
		final GTimeSupport cleanupTimer = new GTimeSupport();
		cleanupTimer.startTime("Cleaning RichText Database");
		// Deletion candidates are purged only once the import has finished and the read was not
		// canceled.
		MDFRichTextLocalDataBaseManager.removeAllDeletionCandidatesFromRichTextDatabase(_bridge.getGenericExtend(),
				monitor);
		MDFRichTextLocalDataBaseManager.closeConnection(_bridge.getGenericExtend());
		cleanupTimer.endTime();
		return ResultStatus.createOK();
	}
	
	private void tryReadFromCache(final File modelFile, final AuthorityMode authorityMode,
			final boolean isZipArchive) throws IOException {
		if (isZipArchive) {
			// The archive is opened here only to get at its cache entry.
			final ExtendedModelArchiveFile extendedModelArchiveFile = new ExtendedModelArchiveFile(modelFile);
			try {
				// The cache is used only with authority mode DISABLED and when the archive
				// contains a cache entry.
				if (authorityMode.equals(AuthorityMode.DISABLED)
						&& extendedModelArchiveFile.getCacheFileInputStream() != null) {
					/* Read model from cache */
					try (ObjectInputStream inputStream = new ObjectInputStream(
							new BufferedInputStream(extendedModelArchiveFile.getCacheFileInputStream()))) {
						readFromModelCache(inputStream);
					}
					catch (final MDFIncorrectSerializationException e) {
						// The exception is deliberately ignored -> read model from file
						Log.warning("Cannot read model from cache! Incorrect serialization of: {0}",
								modelFile.getAbsolutePath());
					}
				}
			}
			finally {
				// Releases the archive's model reader on every path, including when no cache read
				// was attempted.
				extendedModelArchiveFile.getModelReader().closeReader();
			}
		}
	}
	
	private void readModelFromFile(final File modelFile, final IProgressMonitor monitor,
			final IMDFModelBridge<?, ?, ?> modelBridge, final AuthorityMode authorityMode,
			final boolean fixBranchRevision)
			throws MDFXMIReaderException {
		try (final IReader reader = createReader(modelFile)) {
			read(reader, monitor, modelBridge, authorityMode, fixBranchRevision);
		}
		catch (final Exception e) {
			throw new MDFXMIReaderException(MessageFormat.format("Can not read from File {0}", modelFile.getAbsolutePath()), e);
		}
	}
	
	/**
	 * The read-from-cache flag becomes true only when deserialization completes without an
	 * exception.
	 */
	private void readFromModelCache(final ObjectInputStream inputStream) throws MDFIncorrectSerializationException {
		try {
			if (_bridge != null) {
				((IInternalMDFOutermostPackage) _bridge.getGenericExtend()).readModel(inputStream, null);
			}
			else {
				// With no bridge, an OSGi service deserializes a new outermost package; the
				// service use is released when the try block ends.
				try (IShortTermedServiceUse<IMDFSerializedCacheReader> serviceUse = new MandatoryOSGiServiceUse<>(
						MDFLegacyUtilActivator.getDefault().getBundle().getBundleContext(),
						IMDFSerializedCacheReader.class)) {
					final MDFOutermostPackage outermost = serviceUse.getService()
							.readFromSerializedCache(inputStream);
					// Later steps such as extractRootArtifact and readZipArchive use the bridge of
					// the deserialized package.
					_bridge = outermost.getBridge();
				}
			}
			_readerFlags.setReadModelFromCache(true);
		}
		catch (ClassNotFoundException | IOException | RuntimeException e) {
			// Class, I/O and runtime failures are logged and swallowed; the flag stays false, so
			// the model is parsed from XMI.
			Log.logException(e.getMessage() + " - Reading model from XMI.", e);
			/* The exception is deliberately ignored -> read model from file */
		}
	}

	@Override
	public IResultStatus<MDFObject> read(final URL url, final IProgressMonitor monitor, final IMDFModelBridge<?, ?, ?> modelBridge)
			throws MDFXMIReaderException {
		return read(url, monitor, modelBridge, AuthorityMode.DISABLED, false);
	}

	@Override
	public IResultStatus<MDFObject> read(final URL url, final IProgressMonitor monitor,
			final IMDFModelBridge<?, ?, ?> modelBridge, final AuthorityMode authorityMode,
			final boolean fixBranchRevision) throws MDFXMIReaderException {
		try {
			// Only ZIP archives and "file" URLs are read, both through the File path; any other
			// URL, e.g. a non-archive over http, falls through to the exception without a cause.
			if (ZIPUtil.isZipArchive(url) || "file".equals(url.getProtocol())) {
				return read(FileUtil.getFile(url), monitor, modelBridge, authorityMode, fixBranchRevision);
			}
		}
		catch (final IOException e) {
			throw new MDFXMIReaderException(MessageFormat.format("Can not read from URL {0}", url), e);
		}
		throw new MDFXMIReaderException(MessageFormat.format("Can not read from URL {0}", url));
	}
	
	public boolean modelReadFromCache() {
		return _readerFlags.isReadModelFromCache();
	}
	
	@Override
	public IResultStatus<MDFObject> read(final URL model, final IProgressMonitor monitor, final AuthorityMode authorityMode,
			final boolean fixRevisionBranch) throws MDFXMIReaderException {
		// A null bridge lets a cache read supply its own bridge.
		return read(model, monitor, null, authorityMode, fixRevisionBranch);
	}

	@Override
	public IResultStatus<MDFObject> read(final URL model, final IProgressMonitor monitor) throws MDFXMIReaderException {
		return read(model, monitor, (IMDFModelBridge<?, ?, ?>) null);
	}

	@Override
	public IResultStatus<MDFObject> read(final File modelFile, final IProgressMonitor monitor)
			throws MDFXMIReaderException {
		return read(modelFile, monitor, (IMDFModelBridge<?, ?, ?>) null);
	}

	@Override
	public IResultStatus<MDFXMIEvaluationResult> evaluateHeaders(final IReader reader) {
		// Status, monitor and result are reset so each evaluation starts fresh and is independent
		// of an earlier read.
		_status = new MultiStatus("vi.mdf.nodsl.modeling.legacy.util", IStatus.OK, "", null);
		_monitor = new NullProgressMonitor();
		_result = new MDFXMIEvaluationResult();
		try {
			final XMLReader parser = createXmlReader();
			parser.setErrorHandler(this);
			parser.setContentHandler(this);
			// Makes the parser report namespace declarations as attributes, for handlers that
			// evaluate them.
			parser.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			// The evaluate flag lets the handler end the parse early by throwing
			// SaxEvaluationDoneException, which counts as success.
			_readerFlags.setEvaluate(true);
			parser.parse(new InputSource(reader.getReader()));
		}
		catch (final SaxEvaluationDoneException e) {
			// nothing to do, it is just a mechanism to leave the reading of the whole model.
		}
		catch (SAXException | IOException ex) {
			return new ResultStatus<>(IStatus.ERROR, "vi.mdf.nodsl.modeling.legacy.util", ex.getMessage(), ex);
		}
		finally {
			// Cleared in finally so later reads parse the whole model even if this evaluation
			// failed.
			_readerFlags.setEvaluate(false);
		}
		return new ResultStatus<>(Status.OK_STATUS, _result);
	}
	
	@Override
	public MDFObject getLastReadRoot() {
		// Uses the bridge of a read in progress, else the one the last File read left behind;
		// returns the first root or null when there is none.
		return (_bridge != null ? _bridge : _lastReadBridge).getGenericExtend().getRoots().stream().findFirst().orElseGet(() -> {
			return null;
		});
	}
	
	/**
	 * A new parser is built per call, with secure processing on and DOCTYPE declarations rejected.
	 */
	private static XMLReader createXmlReader() throws SAXException {
		final XMLReader xmlReader = XMLReaderFactory.createXMLReader();
		xmlReader.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		xmlReader.setProperty("http://www.oracle.com/xml/jaxp/properties/totalEntitySizeLimit", "0");
		xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return xmlReader;
	}
	
	public boolean isRobustMode() {
		return _readerFlags.isRobustMode();
	}

	@Override
	public void setRobustMode(final boolean robustMode) {
		_readerFlags.setRobustMode(robustMode);
	}
	
	@Override
	public Optional<RobustModeSkippedElementsReport> getRobustModeSkippedElementsReport() {
		return _robustModeSkippedElementsReport;
	}
	
}
