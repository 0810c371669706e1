package vi.mdf.nodsl.modeling.richtext;

/**
 * Stand-in for the host's type RichTextData.
 */
public interface RichTextData {
}
