package aquintos.utilities.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the host's stream helpers.
 */
public final class StreamHelper {

  private StreamHelper() {
  }

  /**
   * Copies exactly the given number of bytes from the input to the output.
   *
   * @throws EOFException if the input ends before
   */
  public static void readFully(InputStream in, OutputStream out, long size) throws IOException {
    byte[] buffer = new byte[(int) Math.min(64 * 1024, Math.max(size, 1))];
    long remaining = size;
    while (remaining > 0) {
      int count = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
      if (count < 0) {
        throw new EOFException(remaining + " of " + size + " bytes are missing");
      }
      out.write(buffer, 0, count);
      remaining -= count;
    }
  }
}
