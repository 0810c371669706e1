package vi.mdf.nodsl.modeling.util.richtext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.novosoft.mdf.impl.MDFRichText;
import vi.mdf.nodsl.modeling.richtext.IMDFRichTextCreator;
import vi.mdf.nodsl.modeling.util.MDFLegacyUtilActivator;
import vi.mdf.nodsl.modeling.util.RunningBundle;

class MDFRichTextUtilTest {

  @BeforeAll
  static void start() {
    RunningBundle.framework();
  }

  @Test
  void textBecomesRichTextAndReadsBack() throws Exception {
    MDFRichText richText = MDFRichTextUtil.createMDFRichTextFromString("Hello  a < b\nsecond line\u0001");

    assertEquals("Hello  a < b\nsecond line", plainText(richText));
    assertEquals("Hello a < b\nsecond line", MDFRichTextUtil.fromEntries(
        MDFRichTextUtil.createMDFRichTextFromString("Hello a < b\nsecond line").getRichTextContent()));
    assertFalse(richText.hasDirectFormats());
    assertTrue(MDFRichTextUtil.getHTMLBodySafely(richText).startsWith("Hello  a &lt; b<br/>second line"));

    assertEquals("Hello  a < b\nsecond line\nthird", plainText(MDFRichTextUtil.appendStringToRichText(richText, "third")));
    assertEquals("only", plainText(MDFRichTextUtil.appendStringToRichText(null, "only")));
  }

  @Test
  void htmlBecomesFormattedParagraphs() throws Exception {
    MDFRichText formatted = MDFRichTextUtil.createMDFRichTextFromString("<b>bold</b> and <i>italic</i>", true);
    assertTrue(formatted.hasDirectFormats());
    Document document = MDFRichTextUtil.getXMLDocument(formatted);
    assertEquals("bold and italic", new RichTextDocument(document).extractPlainText());
    NodeList spans = document.getElementsByTagName("text:span");
    assertEquals(2, spans.getLength());
    assertEquals("bold", styleProperties(document, (Element) spans.item(0)).getAttribute("fo:font-weight"));
    assertEquals("italic", styleProperties(document, (Element) spans.item(1)).getAttribute("fo:font-style"));

    IMDFRichTextCreator creator = MDFLegacyUtilActivator.getDefault().getRichTextCreator();
    MDFRichText paragraphs = MDFRichTextUtil
        .createMDFRichTextFromPlainTextHTML("<p>one</p>\n  <div>two<br/>three</div>", creator).getResult();
    assertEquals("one\ntwo\nthree", plainText(paragraphs));
  }

  @Test
  void htmlPreviewBodyKeepsLineBreaksAndInlinesImages() throws Exception {
    byte[] html = ("<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=ISO-8859-1\"/></head>"
        + "<body><P>\u00e4</P><P><IMG SRC=\"pic.png\" WIDTH=\"3\"></P></body></html>").getBytes(StandardCharsets.ISO_8859_1);
    Document content = MDFRichTextUtil.getXMLDocument(MDFRichTextUtil.createEmptyRichText());
    MDFRichText richText = MDFLegacyUtilActivator.getDefault().getRichTextCreator()
        .createMDFRichText(content, Map.of("document.html", html, "pic.png", new byte[] { 1, 2, 3 }), false);

    assertEquals("<P>\u00e4</P>\r\n<P><IMG SRC=\"data:image/png;base64, AQID\"  WIDTH=\"3\"></P>",
        MDFRichTextUtil.getHTMLBodySafely(richText, true, true));
  }

  private static String plainText(MDFRichText richText) throws Exception {
    return new RichTextDocument(MDFRichTextUtil.getXMLDocument(richText)).extractPlainText();
  }

  private static Element styleProperties(Document document, Element span) {
    NodeList styles = document.getElementsByTagName("style:style");
    for (int i = 0; i < styles.getLength(); i++) {
      Element style = (Element) styles.item(i);
      if (style.getAttribute("style:name").equals(span.getAttribute("text:style-name"))) {
        return (Element) style.getElementsByTagName("style:text-properties").item(0);
      }
    }
    throw new AssertionError("no style " + span.getAttribute("text:style-name"));
  }
}
