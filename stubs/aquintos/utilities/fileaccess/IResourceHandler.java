package aquintos.utilities.fileaccess;

import java.io.InputStream;

/**
 * Stand-in for the host's access to resources that are not files on disk.
 */
public interface IResourceHandler {

  /**
   * @return the content of the resource at the path, null if there is none
   */
  InputStream getResourceAsStream(String path);
}
