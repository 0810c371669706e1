package vi.mdf.nodsl.modeling.util.xmi;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the elements of an XMI document to a writer: start, end, empty and value elements, each
 * on its own indentation level. The writers call {@link #increaseIndent()} after the root start
 * tag, and every start element they write raises the level for its children until its end
 * element lowers it again. Line breaks are left to the callers.
 * <p>
 * Attribute values are written as given: the callers escape them with {@link #xmlEscape(String)}
 * before they put them into the attribute map. The text of a value element is escaped here.
 */
public class XMLSupport {

	/** Indentation unit when tabs are used. */
	private static final String TAB = "\t";

	/** Indentation unit when spaces are used. */
	private static final String SPACES = "  ";

	/** The string written once per indentation level. */
	private final String _indentUnit;

	/** The current indentation level; never below zero. */
	private int _indent = 0;

	/**
	 * Creates the support for one writer.
	 *
	 * @param useTabs
	 *            {@code true} indents with one tab per level, {@code false} with two spaces
	 */
	public XMLSupport(boolean useTabs) {
		_indentUnit = useTabs ? TAB : SPACES;
	}

	/**
	 * Escapes a text for use as an XML attribute value or element text: the markup characters
	 * {@code & < > " '} become entity references, and tab, line feed, carriage return, the other
	 * control characters and the line separator U+2028 become character references, so that they
	 * survive line-end and attribute value normalization (the writers declare XML 1.1, which allows
	 * such references and treats U+0085 and U+2028 as line ends). Characters that no
	 * XML document may hold (NUL, unpaired surrogates, U+FFFE and U+FFFF) are left out.
	 *
	 * @param text
	 *            the text to escape, may be {@code null}
	 * @return the escaped text, or {@code null} for {@code null}
	 */
	public static String xmlEscape(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder result = null;
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			String replacement = null;
			boolean drop = false;
			switch (c) {
				case '&':
					replacement = "&amp;";
					break;
				case '<':
					replacement = "&lt;";
					break;
				case '>':
					replacement = "&gt;";
					break;
				case '"':
					replacement = "&quot;";
					break;
				case '\'':
					replacement = "&apos;";
					break;
				default:
					if (c == 0 || c == '\uFFFE' || c == '\uFFFF' || isUnpairedSurrogate(text, i)) {
						drop = true;
					}
					else if (c < 0x20 || (c >= 0x7F && c <= 0x9F) || c == '\u2028') {
						replacement = "&#x" + Integer.toHexString(c).toUpperCase() + ";";
					}
			}
			if (replacement == null && !drop) {
				if (result != null) {
					result.append(c);
				}
				continue;
			}
			if (result == null) {
				result = new StringBuilder(length + 16);
				result.append(text, 0, i);
			}
			if (replacement != null) {
				result.append(replacement);
			}
		}
		return result == null ? text : result.toString();
	}

	/**
	 * Removes the characters that an XML document may not hold: NUL, unpaired surrogates, U+FFFE
	 * and U+FFFF always; with {@code removeControlCharacters} also the control characters below
	 * U+0020 other than tab, line feed and carriage return, which XML 1.0 does not allow at all.
	 *
	 * @param text
	 *            the text to clean, may be {@code null}
	 * @param removeControlCharacters
	 *            {@code true} to make the text fit for an XML 1.0 document
	 * @return the cleaned text, or {@code null} for {@code null}
	 */
	public static String xmlRemoveInvalidCharacters(String text, boolean removeControlCharacters) {
		if (text == null) {
			return null;
		}
		StringBuilder result = null;
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			boolean invalid = c == 0 || c == '\uFFFE' || c == '\uFFFF' || isUnpairedSurrogate(text, i)
					|| (removeControlCharacters && c < 0x20 && c != '\t' && c != '\n' && c != '\r');
			if (invalid) {
				if (result == null) {
					result = new StringBuilder(length);
					result.append(text, 0, i);
				}
			}
			else if (result != null) {
				result.append(c);
			}
		}
		return result == null ? text : result.toString();
	}

	/**
	 * @return whether the character at index is a surrogate without its partner
	 */
	private static boolean isUnpairedSurrogate(String text, int index) {
		char c = text.charAt(index);
		if (Character.isHighSurrogate(c)) {
			return index + 1 >= text.length() || !Character.isLowSurrogate(text.charAt(index + 1));
		}
		if (Character.isLowSurrogate(c)) {
			return index == 0 || !Character.isHighSurrogate(text.charAt(index - 1));
		}
		return false;
	}

	/**
	 * Sets the indentation level back to zero, for the start of a new document.
	 */
	public void resetIndent() {
		_indent = 0;
	}

	/**
	 * Raises the indentation level by one.
	 */
	public void increaseIndent() {
		_indent++;
	}

	/**
	 * Lowers the indentation level by one; it does not go below zero.
	 */
	public void decreaseIndent() {
		if (_indent > 0) {
			_indent--;
		}
	}

	/**
	 * Writes a start tag and raises the indentation level for the element's children.
	 *
	 * @param writer
	 *            the writer to write to
	 * @param name
	 *            the qualified element name
	 * @param attributes
	 *            the attributes with values escaped already, or {@code null}
	 * @param indent
	 *            whether the tag is indented
	 * @throws IOException
	 *             if the writer fails
	 */
	public void appendOpenElement(Writer writer, String name, Map<String, ? extends CharSequence> attributes,
			boolean indent) throws IOException {
		writeIndent(writer, indent);
		writer.write('<');
		writer.write(name);
		writeAttributes(writer, attributes, false);
		writer.write('>');
		increaseIndent();
	}

	/**
	 * Lowers the indentation level and writes an end tag.
	 *
	 * @param writer
	 *            the writer to write to
	 * @param name
	 *            the qualified element name
	 * @param indent
	 *            whether the tag is indented
	 * @throws IOException
	 *             if the writer fails
	 */
	public void appendCloseElement(Writer writer, String name, boolean indent) throws IOException {
		decreaseIndent();
		writeIndent(writer, indent);
		writer.write("</");
		writer.write(name);
		writer.write('>');
	}

	/**
	 * Writes an empty element, its attributes in the map's order.
	 *
	 * @param writer
	 *            the writer to write to
	 * @param name
	 *            the qualified element name
	 * @param attributes
	 *            the attributes with values escaped already, or {@code null}
	 * @param indent
	 *            whether the element is indented
	 * @throws IOException
	 *             if the writer fails
	 */
	public void appendEmptyElement(Writer writer, String name, Map<String, ? extends CharSequence> attributes,
			boolean indent) throws IOException {
		appendEmptyElement(writer, name, false, attributes, indent);
	}

	/**
	 * Writes an empty element, its attributes in the map's order. This is the form for model
	 * objects, whose attribute map comes first.
	 *
	 * @param writer
	 *            the writer to write to
	 * @param attributes
	 *            the attributes with values escaped already, or {@code null}
	 * @param name
	 *            the qualified element name
	 * @param indent
	 *            whether the element is indented
	 * @throws IOException
	 *             if the writer fails
	 */
	public void appendEmptyElement(Writer writer, Map<String, ? extends CharSequence> attributes, String name,
			boolean indent) throws IOException {
		appendEmptyElement(writer, name, false, attributes, indent);
	}

	/**
	 * Writes an empty element.
	 *
	 * @param writer
	 *            the writer to write to
	 * @param name
	 *            the qualified element name
	 * @param sortAttributes
	 *            {@code true} writes the attributes sorted by name, so that a map without an order
	 *            gives the same output each time; {@code false} keeps the map's order
	 * @param attributes
	 *            the attributes with values escaped already, or {@code null}
	 * @param indent
	 *            whether the element is indented
	 * @throws IOException
	 *             if the writer fails
	 */
	public void appendEmptyElement(Writer writer, String name, boolean sortAttributes,
			Map<String, ? extends CharSequence> attributes, boolean indent) throws IOException {
		writeIndent(writer, indent);
		writer.write('<');
		writer.write(name);
		writeAttributes(writer, attributes, sortAttributes);
		writer.write("/>");
	}

	/**
	 * Writes an element holding a text, start tag, text and end tag on one line. The text is
	 * escaped here and directly follows the start tag, so a reader gets it as the element's first
	 * characters.
	 *
	 * @param writer
	 *            the writer to write to
	 * @param name
	 *            the qualified element name
	 * @param attributes
	 *            the attributes with values escaped already, or {@code null}
	 * @param value
	 *            the text, not escaped; {@code null} writes an element without text
	 * @param indent
	 *            whether the element is indented
	 * @throws IOException
	 *             if the writer fails
	 */
	public void appendValueElement(Writer writer, String name, Map<String, ? extends CharSequence> attributes,
			String value, boolean indent) throws IOException {
		writeIndent(writer, indent);
		writer.write('<');
		writer.write(name);
		writeAttributes(writer, attributes, false);
		writer.write('>');
		if (value != null) {
			writer.write(xmlEscape(value));
		}
		writer.write("</");
		writer.write(name);
		writer.write('>');
	}

	private void writeIndent(Writer writer, boolean indent) throws IOException {
		if (!indent) {
			return;
		}
		for (int i = 0; i < _indent; i++) {
			writer.write(_indentUnit);
		}
	}

	/**
	 * Writes each attribute as {@code name="value"} with a leading space; attributes whose value is
	 * {@code null} are left out.
	 */
	private static void writeAttributes(Writer writer, Map<String, ? extends CharSequence> attributes,
			boolean sortAttributes) throws IOException {
		if (attributes == null || attributes.isEmpty()) {
			return;
		}
		Map<String, ? extends CharSequence> toWrite = sortAttributes ? new TreeMap<>(attributes) : attributes;
		for (Map.Entry<String, ? extends CharSequence> attribute : toWrite.entrySet()) {
			CharSequence value = attribute.getValue();
			if (value == null) {
				continue;
			}
			writer.write(' ');
			writer.write(attribute.getKey());
			writer.write("=\"");
			writer.append(value);
			writer.write('"');
		}
	}
}
