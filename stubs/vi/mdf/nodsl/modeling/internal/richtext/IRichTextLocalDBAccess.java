package vi.mdf.nodsl.modeling.internal.richtext;

/**
 * Stand-in for the host's enumeration IRichTextLocalDBAccess.
 */
public enum IRichTextLocalDBAccess {
}
