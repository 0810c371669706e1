package aquintos.utilities.fileaccess;

import java.io.File;

/**
 * Stand-in for the host's file reader: a text reader whose text comes from a file that can be
 * opened again.
 */
public interface IFileReader extends IReader {

  /**
   * @return the file the text comes from, or null
   */
  File getFile();
}
