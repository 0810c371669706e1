/*
 * Chooses among XMI format readers and hands each request to the first one that recognises the
 * input. Each entry point turns its File, URL or IReader into a reader and probes the candidates
 * in list order with canReadXmiVersion. It then forwards the call to a configured emptyCopy of the
 * match and remembers that copy in _lastReader, so getLastReadRoot and the robust-mode report can
 * be asked for afterwards. During a full read, stream input is copied whole into a temporary file,
 * which is deleted when that read ends; for header evaluation only its first lines are buffered in
 * memory.
 */
package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.log.Log;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mdf.xmisynchronize.MDFXMIReaderException;
import aquintos.utilities.fileaccess.FileUtil;
import aquintos.utilities.fileaccess.IFileReader;
import aquintos.utilities.fileaccess.IReader;
import aquintos.utilities.io.AuthorityMode;
import aquintos.utilities.io.IOUtils;
import aquintos.utilities.io.ZIPUtil;
import aquintos.utilities.status.ResultStatus;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.SAXException;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.xmi251.MDFXMIFileReader251;
import vi.status.nodsl.base.IResultStatus;

public class MDFXMIFileReader implements IMDFReader {
  private static final String MDFXMI_FILE_READER_READ_FROM_URL_FAILED_ERR_MESSAGE = "MDFXMIFileReader.readFromURLFailed.err.message"; //$NON-NLS-1$
  private static final String FILE_PROTOCOL = "file";
  private static final String CANT_READ_FILE_ERR_MSG = "MDFXMIFileReader.readFromFileFailed.err.message";
  private static final String NO_SERVICE_ERR_MSG = "MDFXMIFileReader.NoService.err.message";

  /**
   * Passed to the copy made for each successful probe.
   */
  private boolean _ignoreNewestRevisionFlag;
  private boolean _robustMode = false;
  /**
   * Holds the reader picked by the latest selection; getLastReadRoot and
   * getRobustModeSkippedElementsReport delegate to it, so a read or header evaluation must have
   * run first.
   */
  private IMDFReader _lastReader;
  private List<IMDFReader> _allAvailableReader = new ArrayList<>();
  /**
   * Temporary copies of streamed input made by getReaderToUse; read(IReader, ...) deletes them and
   * clears the set in its finally block.
   */
  private Collection<File> _tmpFiles = new HashSet<>();

  public MDFXMIFileReader() {
    // Order matters: candidates are probed in this order, the first match wins, and the reader
    // added first is also the fallback at index 0.
    _allAvailableReader.add(new MDFXMIFileReader251());
    _allAvailableReader.add(new MDFXMIFileReader11());
  }

  public MDFXMIFileReader(boolean ignoreNewestRevisionFlag) {
    this();
    _ignoreNewestRevisionFlag = ignoreNewestRevisionFlag;
  }

  @Override
  public void ignoreNewestRevisionFlag(boolean ignoreNewestRevisionFlag) {
    _ignoreNewestRevisionFlag = ignoreNewestRevisionFlag;
  }

  @Override
  public IResultStatus<MDFObject> read(File modelFile, IProgressMonitor monitor) throws MDFXMIReaderException {
    IMDFReader mdfReader = getMDFReaderFromFile(modelFile);
    return mdfReader.read(modelFile, monitor);
  }

  @Override
  public IResultStatus<MDFObject> read(final URL url, IProgressMonitor monitor) throws MDFXMIReaderException {
    IMDFReader reader = getReaderFromURL(url);
    return reader.read(url, monitor);
  }

  /**
   * Only zip archives and file URLs are supported; both are resolved to a local File and probed
   * like one. Any other protocol, e.g. http, raises MDFXMIReaderException, and an IOException from
   * the zip check or the resolution is wrapped the same way.
   */
  protected IMDFReader getReaderFromURL(final URL url) throws MDFXMIReaderException {
    try {
      if (ZIPUtil.isZipArchive(url) || FILE_PROTOCOL.equals(url.getProtocol())) {
        IMDFReader reader = getMDFReaderFromFile(FileUtil.getFile(url));
        return reader;
      }
      else {
        throw new MDFXMIReaderException(Messages.getString(MDFXMI_FILE_READER_READ_FROM_URL_FAILED_ERR_MESSAGE, url));
      }
    }
    catch (IOException e) {
      throw new MDFXMIReaderException(Messages.getString(MDFXMI_FILE_READER_READ_FROM_URL_FAILED_ERR_MESSAGE, url), e);
    }
  }

  @Override
  public IResultStatus<MDFObject> read(File modelFile, IProgressMonitor monitor, IMDFModelBridge<?, ?, ?> bridge)
      throws MDFXMIReaderException {
    IMDFReader mdfReader = getMDFReaderFromFile(modelFile);
    return mdfReader.read(modelFile, monitor, bridge);
  }

  @Override
  public IResultStatus<MDFObject> read(URL url, IProgressMonitor monitor, IMDFModelBridge<?, ?, ?> bridge)
      throws MDFXMIReaderException {
    IMDFReader reader = getReaderFromURL(url);
    return reader.read(url, monitor, bridge);
  }

  @Override
  public IResultStatus<MDFObject> read(URL url, IProgressMonitor monitor, IMDFModelBridge<?, ?, ?> modelBridge,
      AuthorityMode authorityMode, boolean fixBranchRevision) throws MDFXMIReaderException {
    IMDFReader reader = getReaderFromURL(url);
    return reader.read(url, monitor, modelBridge, authorityMode, fixBranchRevision);
  }

  @Override
  public IResultStatus<MDFObject> read(URL model, IProgressMonitor monitor, AuthorityMode authorityMode,
      boolean fixRevisionBranch) throws MDFXMIReaderException {
    IMDFReader reader = getReaderFromURL(model);
    return reader.read(model, monitor, authorityMode, fixRevisionBranch);
  }

  @Override
  public IResultStatus<MDFObject> read(File modelFile, IProgressMonitor monitor, IMDFModelBridge<?, ?, ?> modelBridge,
      AuthorityMode authorityMode, boolean fixBranchRevision) throws MDFXMIReaderException {
    IMDFReader mdfReader = getMDFReaderFromFile(modelFile);

    return mdfReader.read(modelFile, monitor, modelBridge, authorityMode, fixBranchRevision);
  }

  private IMDFReader getMDFReaderFromFile(File modelFile) throws MDFXMIReaderException {
    // This reader only tells whether the input is file-backed, since candidates probe through
    // fresh readers of their own; try-with-resources closes it before the chosen reader is
    // returned.
    try (IReader reader = getReaderFromFile(modelFile)) {
      IMDFReader mdfReader = getReaderWhichCanRead(reader);
      if (mdfReader == null) {
        throw new MDFXMIReaderException(Messages.getString(NO_SERVICE_ERR_MSG));
      }
      return mdfReader;
    }
    catch (Exception e) {
      throw new MDFXMIReaderException(e.getMessage(), e);
    }
  }

  protected IReader getReaderFromFile(File modelFile) throws MDFXMIReaderException {
    IReader reader;
    try {
      reader = XMIReaderUtil.createFileReader(modelFile);
    }
    catch (IOException e) {
      throw new MDFXMIReaderException(Messages.getString(CANT_READ_FILE_ERR_MSG, modelFile), e);
    }
    return reader;
  }

  /**
   * For file-backed input each candidate gets a new file reader, so every probe starts at the
   * first line. For other input the first ten lines are buffered once and each candidate probes a
   * new XMIStringReader over them. A probe that throws counts as unable to read.
   */
  private IMDFReader getReaderWhichCanRead(final IReader reader) {
    boolean hasFile = hasFile(reader);
    List<String> lines = new ArrayList<>();
    if (!hasFile) {
      lines = readContentFromStream(reader, 10);
    }
    for (IMDFReader mdfReader : _allAvailableReader) {
      boolean canRead = false;
      try {
        if (hasFile) {
          IReader tmpReader = getReaderFromFile(((IFileReader) reader).getFile());
          try {
            canRead = mdfReader.canReadXmiVersion(tmpReader);
          }
          finally {
            tmpReader.closeReader();
          }
        }
        else {
          canRead = mdfReader.canReadXmiVersion(new XMIStringReader(lines));
        }
      }
      catch (MDFXMIReaderException | IOException e) {
        canRead = false;
      }
      if (canRead) {
        // The match is copied with emptyCopy, and the copy, not the listed candidate, receives
        // this reader's flags and becomes _lastReader.
        IMDFReader copiedFileReader = mdfReader.emptyCopy();
        copiedFileReader.ignoreNewestRevisionFlag(_ignoreNewestRevisionFlag);
        _lastReader = copiedFileReader;
        copiedFileReader.setRobustMode(_robustMode);
        return copiedFileReader;
      }
    }

    //if no reader could read it, we will return the most recent one and let that reader throw the exception
    _lastReader = _allAvailableReader.get(0);
    // Here the listed candidate itself is returned, with robust mode set but no revision flag
    // applied.
    _lastReader.setRobustMode(_robustMode);
    return _lastReader;
  }

  private static boolean hasFile(final IReader reader) {
    if (reader instanceof IFileReader && ((IFileReader) reader).getFile() != null) {
      return true;
    }
    return false;
  }

  /**
   * Stops early at end of stream or on an IOException and returns what it has, so a 3-line stream
   * with linesToRead 10 yields 3 lines and an unreadable one yields an empty list.
   */
  private static List<String> readContentFromStream(final IReader reader, int linesToRead) {
    List<String> lines = new ArrayList<>();
    for (int i = 0; i < linesToRead; i++) {
      String localString;
      try {
        localString = reader.readLine();
      }
      catch (IOException e) {
        return lines;
      }
      if (localString == null) {
        return lines;
      }
      lines.add(localString);
    }
    return lines;
  }

  @Override
  public boolean canReadXmiVersion(final IReader reader) {

    // Selection also sets _lastReader, and for input that is not file-backed it consumes up to ten
    // lines of the given reader.
    if (getReaderWhichCanRead(reader) != null) {
      return true;
    }
    return false;
  }

  @Override
  public IMDFReader emptyCopy() {
    // The copy starts with default settings; this instance's revision flag and robust mode are not
    // carried over.
    return new MDFXMIFileReader();
  }

  @Override
  public IResultStatus<MDFXMIEvaluationResult> evaluateHeaders(IReader reader) {
    // Header evaluation needs only the start of the input, so stream input is buffered as at most
    // 20 in-memory lines instead of being stored in a temp file.
    try (IReader readerToUse = getReaderToUse(reader, 20, false)) {
      IMDFReader mdfReader = getReaderWhichCanRead(readerToUse);
      if (mdfReader == null) {
        return new ResultStatus(Status.CANCEL_STATUS);
      }
      // For in-memory input, detection has already read the first lines of readerToUse, so it is
      // rewound here; a file-backed readerToUse is not read during detection.
      if (readerToUse instanceof IResetableReader) {
        ((IResetableReader) readerToUse).reset();
      }
      return mdfReader.evaluateHeaders(readerToUse);
    }
    catch (Exception e) {
      return ResultStatus.createError(e);
    }
  }

  @Override
  public IStatus read(IReader reader, IProgressMonitor monitor, IMDFModelBridge<?, ?, ?> modelBridge, AuthorityMode authorityMode,
      boolean fixBranchRevision) throws MDFXMIReaderException, SAXException, IOException {

    // A full read needs the whole stream, so non-file input goes to a temp file; Integer.MAX_VALUE
    // matters only when that fails and the stream is buffered in memory instead.
    try (IReader readerToUse = getReaderToUse(reader, Integer.MAX_VALUE, true)) {
      IMDFReader mdfReader = getReaderWhichCanRead(readerToUse);
      if (mdfReader == null) {
        throw new MDFXMIReaderException(Messages.getString(NO_SERVICE_ERR_MSG));
      }
      if (readerToUse instanceof IResetableReader) {
        ((IResetableReader) readerToUse).reset();
      }
      return mdfReader.read(readerToUse, monitor, modelBridge, authorityMode, fixBranchRevision);
    }
    catch (MDFXMIReaderException | SAXException | IOException e) {
      throw e;
    }
    catch (Exception e) {
      return ResultStatus.createError(e);
    }
    finally {
      // Runs whether the delegate succeeded or failed, so temp files last only for this call;
      // clearing the set keeps a later call from deleting them again.
      for (File f : _tmpFiles) {
        Files.deleteIfExists(f.toPath());
      }
      _tmpFiles.clear();
    }
  }

  /**
   * File-backed input is reopened through a new file reader so reading starts at the beginning,
   * with the given reader as fallback if that fails. Otherwise the stream goes to a temp file when
   * requested, or its first lines are buffered.
   */
  private IReader getReaderToUse(IReader reader, int lines, boolean storeAsFile) {
    if (hasFile(reader)) {
      try {
        return XMIReaderUtil.createFileReader(((IFileReader) reader).getFile());
      }
      catch (IOException e) {
        return reader;
      }
    }
    if (storeAsFile) {
      try {
        File tmp = File.createTempFile("streamed_file", ".tmp");
        // Registered before the copy starts, so read's finally block deletes the file even when
        // copying fails.
        _tmpFiles.add(tmp);
        copyContentToTmpFile(reader, tmp);
        return XMIReaderUtil.createFileReader(tmp);
      }
      catch (IOException e) {
        // fall back to reading the stream into memory
      }
    }

    return new XMIStringReader(readContentFromStream(reader, lines));

  }

  /**
   * Copy errors are logged and rethrown unchecked, so a partly written temp file is never parsed.
   */
  private static void copyContentToTmpFile(IReader reader, File tmp) {
    // The temp file is written as UTF-8, whatever encoding the source was decoded from.
    try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8))) {

      IOUtils.copyToWriter(reader.getReader(), writer);
    }
    catch (IOException e) {
      Log.logException("", e); //$NON-NLS-1$
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public MDFObject getLastReadRoot() {
    return _lastReader.getLastReadRoot();
  }

  @Override
  public void setRobustMode(boolean robustMode) {
    // Affects only readers selected after this call; an already selected _lastReader keeps its
    // mode.
    _robustMode = robustMode;
  }

  @Override
  public Optional<RobustModeSkippedElementsReport> getRobustModeSkippedElementsReport() {
    return _lastReader.getRobustModeSkippedElementsReport();
  }
}
