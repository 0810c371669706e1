package vi.mdf.nodsl.modeling.util.filesupport.richtext;

/**
 * The Interface IRichTextMergeCallback.
 */
public interface IRichTextMergeCallback {
	
	/**
	 * Is called when an unresolved uuid needs to be resolved differently.
	 *
	 * @param content The content left to be resolved.
	 */
	void handle ( String content );
}
