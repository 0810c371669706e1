package aquintos.utilities.io;

import java.io.IOException;
import java.io.ObjectOutput;
import java.io.OutputStream;

/**
 * Stand-in for the host's nested object output: an {@link ObjectOutput} that a factory creates
 * around an output stream; all writes go to it, and closing it closes the stream as well.
 */
public class NestedObjectOutput<T extends ObjectOutput> implements ObjectOutput {

  /** Creates the object output around a stream. */
  @FunctionalInterface
  public interface Factory<T> {

    T create(OutputStream out) throws IOException;
  }

  private final OutputStream _out;

  private final T _output;

  /**
   * @throws IOException if the factory fails; the stream is closed then
   */
  public NestedObjectOutput(Factory<T> factory, OutputStream out) throws IOException {
    _out = out;
    try {
      _output = factory.create(out);
    } catch (IOException | RuntimeException e) {
      out.close();
      throw e;
    }
  }

  @Override
  public void writeObject(Object obj) throws IOException {
    _output.writeObject(obj);
  }

  @Override
  public void write(int b) throws IOException {
    _output.write(b);
  }

  @Override
  public void write(byte[] b) throws IOException {
    _output.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    _output.write(b, off, len);
  }

  @Override
  public void writeBoolean(boolean v) throws IOException {
    _output.writeBoolean(v);
  }

  @Override
  public void writeByte(int v) throws IOException {
    _output.writeByte(v);
  }

  @Override
  public void writeShort(int v) throws IOException {
    _output.writeShort(v);
  }

  @Override
  public void writeChar(int v) throws IOException {
    _output.writeChar(v);
  }

  @Override
  public void writeInt(int v) throws IOException {
    _output.writeInt(v);
  }

  @Override
  public void writeLong(long v) throws IOException {
    _output.writeLong(v);
  }

  @Override
  public void writeFloat(float v) throws IOException {
    _output.writeFloat(v);
  }

  @Override
  public void writeDouble(double v) throws IOException {
    _output.writeDouble(v);
  }

  @Override
  public void writeBytes(String s) throws IOException {
    _output.writeBytes(s);
  }

  @Override
  public void writeChars(String s) throws IOException {
    _output.writeChars(s);
  }

  @Override
  public void writeUTF(String s) throws IOException {
    _output.writeUTF(s);
  }

  @Override
  public void flush() throws IOException {
    _output.flush();
  }

  /** Closes the object output and the stream. */
  @Override
  public void close() throws IOException {
    try {
      _output.close();
    } finally {
      _out.close();
    }
  }
}
