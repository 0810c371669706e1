package aquintos.utilities.fileaccess;

import java.io.File;
import java.io.Reader;

/**
 * Stand-in for the host's factory of file readers.
 */
public interface IFileReaderFactory {

  /**
   * @param reader the text of the file, read from its current position
   * @param file the file the text comes from
   */
  IFileReader createFileReader(Reader reader, File file);
}
