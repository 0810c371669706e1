package aquintos.utilities.fileaccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the host's model archive: a zip file holding the model as "model.xmi" and possibly
 * a serialized model cache as "model.cache". Closing the model reader closes the archive.
 */
public class ExtendedModelArchiveFile {

  /** The entry holding the XMI document. */
  public static final String MODEL_ENTRY = "model.xmi";

  /** The entry holding the serialized model cache. */
  public static final String CACHE_ENTRY = "model.cache";

  private final File _file;

  private final ZipFile _zipFile;

  private IFileReader _modelReader;

  public ExtendedModelArchiveFile(File file) throws IOException {
    _file = file;
    _zipFile = new ZipFile(file, StandardCharsets.UTF_8);
  }

  /**
   * @return the content of the model cache entry, null if the archive has none
   */
  public InputStream getCacheFileInputStream() throws IOException {
    ZipEntry entry = _zipFile.getEntry(CACHE_ENTRY);
    return entry != null ? _zipFile.getInputStream(entry) : null;
  }

  /**
   * @return a reader of the XMI document (empty if the archive has none); closing it closes the
   *         archive
   */
  public IFileReader getModelReader() throws IOException {
    if (_modelReader == null) {
      ZipEntry entry = _zipFile.getEntry(MODEL_ENTRY);
      Reader reader = entry != null
          ? new InputStreamReader(_zipFile.getInputStream(entry), StandardCharsets.UTF_8)
          : new StringReader("");
      _modelReader = new ArchiveReader(new BufferedReader(reader));
    }
    return _modelReader;
  }

  /** Reads the XMI entry; closing it closes the whole archive. */
  private final class ArchiveReader implements IFileReader {

    private final BufferedReader _reader;

    ArchiveReader(BufferedReader reader) {
      _reader = reader;
    }

    @Override
    public String readLine() throws IOException {
      return _reader.readLine();
    }

    @Override
    public Reader getReader() {
      return _reader;
    }

    @Override
    public File getFile() {
      return _file;
    }

    @Override
    public void closeReader() throws IOException {
      try {
        _reader.close();
      } finally {
        _zipFile.close();
      }
    }

    @Override
    public void close() {
      try {
        closeReader();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }
}
