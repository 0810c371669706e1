package vi.mdf.nodsl.modeling.richtext;

import java.util.Map;

import org.w3c.dom.Document;

import ru.novosoft.mdf.impl.MDFRichText;

/**
 * Stand-in for the host's rich text creator service: makes rich texts from ODF content documents
 * and from their stored expressions.
 */
public interface IMDFRichTextCreator {

  /** A rich text without content. */
  MDFRichText createEmptyRichText();

  /** A new rich text from the ODF content document; the flag says whether it uses direct formatting. */
  MDFRichText createMDFRichText(Document document, boolean directFormat);

  /** Like {@link #createMDFRichText(Document, boolean)}, with preview files by name. */
  MDFRichText createMDFRichText(Document document, Map<String, byte[]> previewContent,
      boolean directFormat);

  /** Like the above, keeping the given rich text UUID and file ID. */
  MDFRichText createMDFRichText(Document document, Map<String, byte[]> previewContent,
      String richTextUUID, String fileId, boolean directFormat);

  /** The rich text for the stored expression (attribute value form) of a rich text. */
  MDFRichText convertExpressionToRichText(String expression);

  /** Like {@link #convertExpressionToRichText(String)}; the flag says whether to load its content. */
  MDFRichText convertExpressionToRichText(String expression, boolean load);
}
