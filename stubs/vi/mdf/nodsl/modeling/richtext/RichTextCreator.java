package vi.mdf.nodsl.modeling.richtext;

import aquintos.mdf.filesupport.IMDFFileManager;
import aquintos.uuid.UUIDFactory;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.osgi.service.component.annotations.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.novosoft.mdf.impl.MDFRichText;

/**
 * Stand-in for the host's rich text creator service, registered as an OSGi component: makes
 * {@link MemoryRichText}s whose "content.xml" entry is the given ODF content document written as
 * UTF-8. New rich texts get a fresh UUID and the not-yet-committed file id.
 */
@Component(service = IMDFRichTextCreator.class)
public class RichTextCreator implements IMDFRichTextCreator {

  private static final String OFFICE_NS = "urn:oasis:names:tc:opendocument:xmlns:office:1.0"; //$NON-NLS-1$

  /** A content document with empty automatic styles and an empty office:text. */
  @Override
  public MDFRichText createEmptyRichText() {
    try {
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = document.createElementNS(OFFICE_NS, "office:document-content"); //$NON-NLS-1$
      root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:text", //$NON-NLS-1$ //$NON-NLS-2$
          "urn:oasis:names:tc:opendocument:xmlns:text:1.0"); //$NON-NLS-1$
      root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:style", //$NON-NLS-1$ //$NON-NLS-2$
          "urn:oasis:names:tc:opendocument:xmlns:style:1.0"); //$NON-NLS-1$
      document.appendChild(root);
      root.appendChild(document.createElementNS(OFFICE_NS, "office:automatic-styles")); //$NON-NLS-1$
      Element body = document.createElementNS(OFFICE_NS, "office:body"); //$NON-NLS-1$
      root.appendChild(body);
      body.appendChild(document.createElementNS(OFFICE_NS, "office:text")); //$NON-NLS-1$
      return createMDFRichText(document, false);
    }
    catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public MDFRichText createMDFRichText(Document document, boolean directFormat) {
    return createMDFRichText(document, Collections.emptyMap(), directFormat);
  }

  @Override
  public MDFRichText createMDFRichText(Document document, Map<String, byte[]> previewContent,
      boolean directFormat) {
    return createMDFRichText(document, previewContent, UUIDFactory.createUUID(),
        IMDFFileManager.NON_COMMITED_FILEID_PREFIX, directFormat);
  }

  @Override
  public MDFRichText createMDFRichText(Document document, Map<String, byte[]> previewContent,
      String richTextUUID, String fileId, boolean directFormat) {
    return new MemoryRichText(richTextUUID, fileId,
        Collections.singletonMap("content.xml", write(document)), previewContent, directFormat, false); //$NON-NLS-1$
  }

  @Override
  public MDFRichText convertExpressionToRichText(String expression) {
    return convertExpressionToRichText(expression, false);
  }

  /**
   * Reads the expression {@link MemoryRichText#toString()} writes: a rich text with that UUID and
   * file id and no content; the flag says whether it may be loaded from the repository.
   */
  @Override
  public MDFRichText convertExpressionToRichText(String expression, boolean load) {
    int separator = expression.indexOf(MemoryRichText.EXPRESSION_SEPARATOR);
    if (separator < 0) {
      throw new IllegalArgumentException("not a rich text expression: " + expression); //$NON-NLS-1$
    }
    String fileId = expression.substring(separator + 1);
    return new MemoryRichText(expression.substring(0, separator), fileId.isEmpty() ? null : fileId,
        Collections.emptyMap(), Collections.emptyMap(), false, load);
  }

  private static byte[] write(Document document) {
    try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
      transformer.transform(new DOMSource(document), new StreamResult(bytes));
      return bytes.toByteArray();
    }
    catch (TransformerException | java.io.IOException e) {
      throw new IllegalStateException("rich text content cannot be written", e); //$NON-NLS-1$
    }
  }
}
