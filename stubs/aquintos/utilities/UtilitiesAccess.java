package aquintos.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

import aquintos.utilities.fileaccess.IFileReader;
import aquintos.utilities.fileaccess.IFileReaderFactory;
import aquintos.utilities.fileaccess.IResourceHandler;

/**
 * Stand-in for the host's access point to its utility services. The file reader factory wraps a
 * given character stream; the resource handler loads resources through the class loader of this
 * class (a leading slash is ignored).
 */
public final class UtilitiesAccess {

  private static final IFileReaderFactory FILE_READER_FACTORY = BufferedFileReader::new;

  private static final IResourceHandler RESOURCE_HANDLER = path -> {
    String name = path.replace('\\', '/');
    while (name.startsWith("/")) {
      name = name.substring(1);
    }
    return UtilitiesAccess.class.getClassLoader().getResourceAsStream(name);
  };

  private UtilitiesAccess() {
  }

  public static IFileReaderFactory getFileReaderFactory() {
    return FILE_READER_FACTORY;
  }

  public static IResourceHandler getResourceHandler() {
    return RESOURCE_HANDLER;
  }

  /** A file reader over a buffered character stream. */
  private static final class BufferedFileReader implements IFileReader {

    private final BufferedReader _reader;

    private final File _file;

    BufferedFileReader(Reader reader, File file) {
      _reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
      _file = file;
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
      _reader.close();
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
