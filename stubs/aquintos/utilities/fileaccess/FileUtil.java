package aquintos.utilities.fileaccess;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.eclipse.core.runtime.FileLocator;

/**
 * Stand-in for the host's file helpers.
 */
public final class FileUtil {

  /** The characters not allowed in a file or folder name, replaced by "_". */
  private static final String INVALID_PATH_SEGMENT_CHARACTERS = "\\/:*?\"<>|";

  private FileUtil() {
  }

  /**
   * @return the file a URL denotes; URLs of other protocols than "file" are resolved to a local
   *         file first (e.g. bundle entries)
   * @throws UncheckedIOException if the URL cannot be resolved to a local file
   */
  public static File getFile(URL url) {
    URL fileUrl = url;
    if (!"file".equalsIgnoreCase(url.getProtocol())) {
      try {
        fileUrl = FileLocator.toFileURL(url);
      } catch (IOException e) {
        throw new UncheckedIOException("Cannot resolve " + url + " to a file", e);
      }
    }
    try {
      return new File(fileUrl.toURI());
    } catch (URISyntaxException | IllegalArgumentException e) {
      // Eclipse location URLs are often not encoded (e.g. spaces); take the path as it is.
      return new File(fileUrl.getPath());
    }
  }

  /**
   * Deletes a folder with all its content, or a file.
   *
   * @return whether it is gone
   */
  public static boolean deleteDir(File dir) {
    if (dir == null || !dir.exists()) {
      return true;
    }
    if (dir.isDirectory()) {
      deleteDirectoryContent(dir);
    }
    return dir.delete();
  }

  /**
   * Deletes everything in a folder, keeping the folder.
   *
   * @return whether everything was deleted
   */
  public static boolean deleteDirectoryContent(File dir) {
    File[] children = dir.listFiles();
    if (children == null) {
      return false;
    }
    boolean deleted = true;
    for (File child : children) {
      deleted &= deleteDir(child);
    }
    return deleted;
  }

  /**
   * @return whether the existing file cannot be written now: it is read-only, or another process
   *         holds a lock on it
   */
  public static boolean isFileLocked(File file) {
    if (!file.isFile()) {
      return false;
    }
    if (!file.canWrite()) {
      return true;
    }
    try (RandomAccessFile access = new RandomAccessFile(file, "rw");
        FileLock lock = access.getChannel().tryLock()) {
      return lock == null;
    } catch (OverlappingFileLockException e) {
      return true;
    } catch (IOException e) {
      return true;
    }
  }

  /**
   * @return the name with each character not allowed in a file or folder name (and each control
   *         character) replaced by "_"
   */
  public static String correctPathSegment(String name) {
    StringBuilder result = new StringBuilder(name.length());
    for (char c : name.toCharArray()) {
      result.append(INVALID_PATH_SEGMENT_CHARACTERS.indexOf(c) >= 0 || Character.isISOControl(c)
          ? '_' : c);
    }
    return result.toString();
  }
}
