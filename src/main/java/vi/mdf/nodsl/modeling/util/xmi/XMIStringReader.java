package vi.mdf.nodsl.modeling.util.xmi;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads XMI content that is held in memory as lines, for input that cannot be opened again as a
 * file. It can be reset to its first line, so the same content can be probed and then parsed.
 */
public class XMIStringReader implements IResetableReader {

	/** The content, one entry per line without its line terminator. */
	private final List<String> _lines;

	/** Index of the next line to hand out. */
	private int _position = 0;

	/**
	 * Creates a reader over the given lines; the list is copied.
	 *
	 * @param lines
	 *            the content, one entry per line without its line terminator
	 */
	public XMIStringReader(List<String> lines) {
		_lines = new ArrayList<>(lines);
	}

	/**
	 * @return the next line, or {@code null} at the end of the content
	 */
	@Override
	public String readLine() {
		if (_position >= _lines.size()) {
			return null;
		}
		return _lines.get(_position++);
	}

	/**
	 * Hands out the lines not read yet as one character stream, each line ended by a line feed;
	 * they count as read afterwards.
	 *
	 * @return a reader over the remaining content
	 */
	@Override
	public Reader getReader() {
		StringBuilder content = new StringBuilder();
		while (_position < _lines.size()) {
			content.append(_lines.get(_position++)).append('\n');
		}
		return new StringReader(content.toString());
	}

	/**
	 * Goes back to the first line.
	 */
	@Override
	public void reset() {
		_position = 0;
	}

	/**
	 * Nothing to release: the lines stay in memory, so {@link #reset()} can read them again.
	 */
	@Override
	public void closeReader() {
		// the content is held in memory only
	}

	/**
	 * Same as {@link #closeReader()}.
	 */
	@Override
	public void close() {
		closeReader();
	}
}
