package vi.mdf.nodsl.modeling.richtext;

/**
 * Stand-in for the host's data of one rich text as stored by the file manager.
 */
public interface RichTextData {
}
