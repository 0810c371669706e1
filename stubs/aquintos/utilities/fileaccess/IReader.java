package aquintos.utilities.fileaccess;

import java.io.IOException;
import java.io.Reader;

/**
 * Stand-in for the host's text reader: a source of text that can be read line by line or handed
 * out as a character stream.
 */
public interface IReader extends AutoCloseable {

  /**
   * @return the next line without its terminator, null at the end
   */
  String readLine() throws IOException;

  /**
   * @return the text not read yet as a character stream
   */
  Reader getReader();

  /** Releases the underlying source. */
  void closeReader() throws IOException;

  /** Releases the underlying source; failures are thrown unchecked. */
  @Override
  void close();
}
