package aquintos.commonresources.io;

import java.io.IOException;
import java.io.Reader;

/**
 * Stand-in for the host's sequence reader: reads the given readers one after the other as one
 * character stream. Closing it closes them all.
 */
public class SequenceReader extends Reader {

  private final Reader[] _readers;

  private int _current;

  public SequenceReader(Reader[] readers) {
    _readers = readers.clone();
  }

  @Override
  public int read(char[] buffer, int offset, int length) throws IOException {
    if (length == 0) {
      return 0;
    }
    while (_current < _readers.length) {
      int count = _readers[_current].read(buffer, offset, length);
      if (count > 0) {
        return count;
      }
      if (count < 0) {
        _current++;
      }
    }
    return -1;
  }

  @Override
  public void close() throws IOException {
    IOException failure = null;
    for (Reader reader : _readers) {
      try {
        reader.close();
      } catch (IOException e) {
        failure = e;
      }
    }
    if (failure != null) {
      throw failure;
    }
  }
}
