package vi.mdf.nodsl.modeling.util.filesupport.richtext;

import java.io.File;
import java.util.Objects;

/**
 * Container to hold the necessary information for the {@link LocalRichTextStorageExecutor} to work.
 *
 */
public class CompressedRichTextContent {

	/** The UUID of the related rich text object. */
	public final String _richTextUUID;

	/** The content as compressed data. */
	public final byte[] _content;

	/** The rich text workspace directory where to store the data. */
	public final File _richTextWorkspaceDirectory;

	/**
	 * Instantiates a new compressed rich text content.
	 *
	 * @param richTextUUID the rich text UUID
	 * @param content the content
	 * @param richTextFile the rich text workspace directory
	 */
	public CompressedRichTextContent(String richTextUUID, byte[] content, File richTextFile) {
		// All three are required; a null fails here instead of in the background thread. The byte
		// array is stored by reference, so callers must not modify it afterwards.
		this._richTextUUID = Objects.requireNonNull(richTextUUID);
		this._content = Objects.requireNonNull(content);
		this._richTextWorkspaceDirectory = Objects.requireNonNull(richTextFile);
	}
}
