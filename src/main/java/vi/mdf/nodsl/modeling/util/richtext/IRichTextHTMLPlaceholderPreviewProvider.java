package vi.mdf.nodsl.modeling.util.richtext;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Supplies the preview text for one placeholder, with its formatting markup kept rather than
 * reduced to plain text.
 */
public interface IRichTextHTMLPlaceholderPreviewProvider
{
  /**
   * This method must return the rendered text for a given placeholder in a rich
   * text bound to an artifact property.
   * 
   * @param artifact
   *          owner of the rich text property
   * @param attrOrRefName
   *          name of the property
   * @return the rendered placeholder text with the formatting intact, e.g.
   *         *SubSystem1*
   */
  String replacePlaceholderWithContent(MDFObject artifact, String attrOrRefName);
}
