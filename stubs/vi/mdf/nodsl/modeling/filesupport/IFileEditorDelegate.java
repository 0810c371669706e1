package vi.mdf.nodsl.modeling.filesupport;

/**
 * Stand-in for the host's type IFileEditorDelegate.
 */
public interface IFileEditorDelegate {
}
