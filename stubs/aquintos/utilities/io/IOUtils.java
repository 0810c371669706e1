package aquintos.utilities.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Stand-in for the host's stream copying helpers.
 */
public final class IOUtils {

  private static final int BUFFER_SIZE = 64 * 1024;

  private IOUtils() {
  }

  /**
   * Copies the rest of the input to the output; neither is closed.
   *
   * @return the number of bytes copied
   */
  public static long copy(InputStream in, OutputStream out) throws IOException {
    return copy(in, out, false, false, null);
  }

  /**
   * Copies the rest of the input to the output, reporting the kilobytes copied to the monitor as
   * work and stopping with {@link OperationCanceledException} when it is canceled.
   *
   * @param closeInput whether the input is closed at the end (also on failure)
   * @param closeOutput whether the output is closed at the end (also on failure)
   * @param monitor a progress monitor, or null
   * @return the number of bytes copied
   */
  public static long copy(InputStream in, OutputStream out, boolean closeInput,
      boolean closeOutput, IProgressMonitor monitor) throws IOException {
    try {
      byte[] buffer = new byte[BUFFER_SIZE];
      long total = 0;
      int count;
      while ((count = in.read(buffer)) >= 0) {
        if (monitor != null && monitor.isCanceled()) {
          throw new OperationCanceledException();
        }
        out.write(buffer, 0, count);
        total += count;
        if (monitor != null) {
          monitor.worked(count / 1024);
        }
      }
      out.flush();
      return total;
    } finally {
      try {
        if (closeInput) {
          in.close();
        }
      } finally {
        if (closeOutput) {
          out.close();
        }
      }
    }
  }

  /**
   * Copies the rest of the reader to the writer; neither is closed.
   *
   * @return the number of characters copied
   */
  public static long copyToWriter(Reader reader, Writer writer) throws IOException {
    char[] buffer = new char[BUFFER_SIZE];
    long total = 0;
    int count;
    while ((count = reader.read(buffer)) >= 0) {
      writer.write(buffer, 0, count);
      total += count;
    }
    writer.flush();
    return total;
  }
}
