package vi.mdf.nodsl.modeling.filesupport;

/**
 * Stand-in for the host's service that opens managed files in an editor.
 */
public interface IFileEditorDelegate {
}
