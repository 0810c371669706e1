package vi.mdf.nodsl.modeling.util.filesupport.richtext;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import com.ning.compress.lzf.LZFEncoder;

/**
 * Writes the compressed rich text entry stream the local rich text database reads: an int file
 * count, then per file a UTF name, a boolean preview flag, an int length and the LZF-compressed
 * bytes.
 */
final class RichTextEntries {

  private RichTextEntries() {
  }

  /**
   * @param files triples of file name (String), preview flag (Boolean) and content (String or byte[])
   */
  static byte[] pack(Object... files) {
    try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes)) {
      out.writeInt(files.length / 3);
      for (int i = 0; i < files.length; i += 3) {
        byte[] content = files[i + 2] instanceof byte[] ? (byte[]) files[i + 2]
            : ((String) files[i + 2]).getBytes(StandardCharsets.UTF_8);
        byte[] compressed = LZFEncoder.encode(content);
        out.writeUTF((String) files[i]);
        out.writeBoolean((Boolean) files[i + 1]);
        out.writeInt(compressed.length);
        out.write(compressed);
      }
      out.flush();
      return bytes.toByteArray();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
