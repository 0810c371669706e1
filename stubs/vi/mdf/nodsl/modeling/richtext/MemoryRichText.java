package vi.mdf.nodsl.modeling.richtext;

import aquintos.utilities.Pair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFRichText;

/**
 * Stand-in for the host's rich text value: holds the ODF entries (at least "content.xml") and the
 * HTML preview files in memory, with its UUID and file id. The plain text is read from the
 * paragraphs and headings of the office:text in content.xml. {@link #toString()} is the stored
 * expression that {@link RichTextCreator#convertExpressionToRichText(String)} reads back (UUID and
 * file id only).
 */
public final class MemoryRichText implements MDFRichText {

  /** Separates UUID and file id in the expression. */
  static final String EXPRESSION_SEPARATOR = "|"; //$NON-NLS-1$

  private final String _uuid;

  private final String _fileId;

  private final Map<String, byte[]> _content;

  private final Map<String, byte[]> _preview;

  private final boolean _directFormats;

  private final boolean _loadFromRepositoryEnabled;

  private MDFOutermostPackage _outermostPackage;

  MemoryRichText(String uuid, String fileId, Map<String, byte[]> content, Map<String, byte[]> preview,
      boolean directFormats, boolean loadFromRepositoryEnabled) {
    _uuid = uuid;
    _fileId = fileId;
    _content = new LinkedHashMap<>(content);
    _preview = new LinkedHashMap<>(preview);
    _directFormats = directFormats;
    _loadFromRepositoryEnabled = loadFromRepositoryEnabled;
  }

  @Override
  public String getUUID() {
    return _uuid;
  }

  @Override
  public String getFileId() {
    return _fileId;
  }

  @Override
  public String getPlainText() {
    byte[] contentXml = _content.get("content.xml"); //$NON-NLS-1$
    if (contentXml == null) {
      return ""; //$NON-NLS-1$
    }
    try {
      NodeList bodies = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new ByteArrayInputStream(contentXml)).getElementsByTagName("office:text"); //$NON-NLS-1$
      StringBuilder text = new StringBuilder();
      if (bodies.getLength() > 0) {
        appendText(bodies.item(0), text, new boolean[] { true });
      }
      return text.toString();
    }
    catch (ParserConfigurationException | SAXException | IOException e) {
      throw new IllegalStateException("content.xml of rich text " + _uuid + " cannot be read", e); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /** Paragraphs and headings start a new line; spaces, tabs and line breaks as ODF writes them. */
  private static void appendText(Node node, StringBuilder text, boolean[] first) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      String name = child.getNodeName();
      if (child.getNodeType() == Node.TEXT_NODE) {
        text.append(child.getNodeValue());
      }
      else if ("office:annotation".equals(name)) { //$NON-NLS-1$
        continue;
      }
      else if ("text:p".equals(name) || "text:h".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
        if (!first[0]) {
          text.append('\n');
        }
        first[0] = false;
      }
      else if ("text:s".equals(name)) { //$NON-NLS-1$
        String count = ((Element) child).getAttribute("text:c"); //$NON-NLS-1$
        text.append(" ".repeat(count.isEmpty() ? 1 : Integer.parseInt(count))); //$NON-NLS-1$
      }
      else if ("text:tab".equals(name)) { //$NON-NLS-1$
        text.append('\t');
      }
      else if ("text:line-break".equals(name)) { //$NON-NLS-1$
        text.append('\n');
      }
      appendText(child, text, first);
    }
  }

  @Override
  public boolean hasDirectFormats() {
    return _directFormats;
  }

  @Override
  public Map<String, byte[]> getRichTextContent() {
    return Collections.unmodifiableMap(_content);
  }

  /** The ODF entries paired with false, the preview files paired with true. */
  @Override
  public Map<String, Pair<byte[], Boolean>> getAllRichTextContent(boolean load) {
    Map<String, Pair<byte[], Boolean>> all = new HashMap<>();
    _content.forEach((name, bytes) -> all.put(name, new Pair<>(bytes, Boolean.FALSE)));
    _preview.forEach((name, bytes) -> all.put(name, new Pair<>(bytes, Boolean.TRUE)));
    return all;
  }

  @Override
  public Map<String, byte[]> getHTMLPreviewContent() {
    return Collections.unmodifiableMap(_preview);
  }

  @Override
  public boolean isLoadFromRepositoryEnabled() {
    return _loadFromRepositoryEnabled;
  }

  /** The content lives in memory only. */
  @Override
  public boolean isContentCached() {
    return !_content.isEmpty();
  }

  @Override
  public boolean isLoadFromRepository() {
    return false;
  }

  @Override
  public MDFOutermostPackage getOutermostPackage() {
    return _outermostPackage;
  }

  @Override
  public void setOutermostPackage(MDFOutermostPackage outermostPackage) {
    _outermostPackage = outermostPackage;
  }

  /** The stored expression: UUID, separator, file id (empty if none). */
  @Override
  public String toString() {
    return _uuid + EXPRESSION_SEPARATOR + (_fileId == null ? "" : _fileId); //$NON-NLS-1$
  }
}
