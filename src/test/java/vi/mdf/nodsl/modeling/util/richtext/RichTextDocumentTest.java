/*
 * Checks RichTextDocument.extractPlainText on hand-written content in the OpenDocument style, and
 * checks that a document built from null fails with MDFRuntimeException.
 */
package vi.mdf.nodsl.modeling.util.richtext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import com.elredor.generalStore.model.MDFRuntimeException;

import vi.mdf.nodsl.modeling.util.RunningBundle;

class RichTextDocumentTest {

  @BeforeAll
  static void start() {
    RunningBundle.framework();
  }

  @Test
  void plainTextSkipsAnnotationsAndExpandsSpaces() throws Exception {
    String xml = "<office:document-content><office:body><office:text>"
        + "<text:p>a<text:s text:c=\"3\"/>b<text:s/>c<text:s text:c=\"x\"/>d</text:p>"
        + "<text:p>e<office:annotation><text:p>note</text:p></office:annotation><text:line-break/>f</text:p>"
        + "</office:text></office:body></office:document-content>";
    RichTextDocument document = new RichTextDocument(
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))));

    // Tracing the XML: text:s with c="3" gives three spaces, and a bare text:s gives one. The
    // non-numeric c="x" gives one, the annotation's "note" is dropped, and each paragraph break
    // and text:line-break gives "\n".
    assertEquals("a   b c d\ne\nf", document.extractPlainText());
    assertThrows(MDFRuntimeException.class, () -> new RichTextDocument(null).extractPlainText());
  }
}
