package vi.mdf.nodsl.modeling.richtext;

/**
 * Stand-in for the host's rich text creator service.
 */
public interface IMDFRichTextCreator {
}
