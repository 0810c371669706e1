package aquintos.utilities.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Stand-in for the host's data chunk stream: reads the next given number of bytes of another
 * stream as a stream of its own. Closing it skips what is left of the chunk and leaves the other
 * stream open, positioned after the chunk. Each read reports the bytes read to the monitor as
 * work and stops with {@link OperationCanceledException} when it is canceled.
 */
public class DataChunkInputStream extends InputStream {

  private final InputStream _in;

  private final IProgressMonitor _monitor;

  private long _remaining;

  private boolean _closed;

  public DataChunkInputStream(InputStream in, long length, IProgressMonitor monitor) {
    _in = in;
    _remaining = length;
    _monitor = monitor;
  }

  @Override
  public int read() throws IOException {
    byte[] one = new byte[1];
    int count = read(one, 0, 1);
    return count < 0 ? -1 : one[0] & 0xFF;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    if (_closed) {
      throw new IOException("Stream closed");
    }
    if (_monitor != null && _monitor.isCanceled()) {
      throw new OperationCanceledException();
    }
    if (_remaining <= 0) {
      return -1;
    }
    if (length == 0) {
      return 0;
    }
    int count = _in.read(buffer, offset, (int) Math.min(length, _remaining));
    if (count < 0) {
      throw new EOFException(_remaining + " bytes of the chunk are missing");
    }
    _remaining -= count;
    if (_monitor != null) {
      _monitor.worked(count);
    }
    return count;
  }

  @Override
  public int available() throws IOException {
    return (int) Math.min(_in.available(), _remaining);
  }

  @Override
  public void close() throws IOException {
    if (_closed) {
      return;
    }
    _closed = true;
    while (_remaining > 0) {
      long skipped = _in.skip(_remaining);
      if (skipped <= 0) {
        if (_in.read() < 0) {
          throw new EOFException(_remaining + " bytes of the chunk are missing");
        }
        skipped = 1;
      }
      _remaining -= skipped;
    }
  }
}
