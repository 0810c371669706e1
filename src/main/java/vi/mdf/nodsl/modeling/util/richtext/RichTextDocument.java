package vi.mdf.nodsl.modeling.util.richtext;

import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.xml.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Document for a rich text, that provides access to a document
 * 
 */
public class RichTextDocument
{
    private static final String SPACE = " ";
    private static final String NEW_LINE = "\n";

    public static final String TEXT_C = "text:c"; // number of white spaces
    public static final String TEXT_LINE_BREAK = "text:line-break";
    public static final String OFFICE_ANNOTATION = "office:annotation"; // << Must be ignored
    public static final String TEXT_S = "text:s"; // << white space
    public static final String TEXT_P = "text:p"; // << Line feed
    public static final String OFFICE_BODY = "office:body"; // Office text is the body

    /**
     * May be null; extraction then throws instead of returning empty text.
     */
    private Document _document;

    /**
     * Constructor
     * 
     * @param document
     *            The XML document
     */
    public RichTextDocument(Document document)
    {
        _document = document;
    }

    /**
     * Create a plain text from this RichTextDocument
     * 
     * @return plain text
     * @throws MDFRuntimeException
     *             if there is no document or no body in the document
     */
    public String extractPlainText()
    {
        StringBuilder stringBuilder = new StringBuilder();
        extractPlainTextInternal(getBodyNode(), stringBuilder);
        return stringBuilder.toString();
    }

    /**
     * Get the body node from the document
     * 
     * @return the office:body node
     */
    private Node getBodyNode()
    {
        // Only the first office:body is used; any further body elements are ignored.
        if (_document == null)
        {
            throw new MDFRuntimeException("Document is null");
        }
        NodeList elementsByTagName = _document.getElementsByTagName(OFFICE_BODY);
        if (elementsByTagName.getLength() > 0)
        {
            return elementsByTagName.item(0);
        }
        throw new MDFRuntimeException("No " + OFFICE_BODY + " found in document");
    }

    /**
     * Extract plain text from rich text node
     * 
     * @param node
     *            node
     * @param stringBuilder
     *            building the resulting string
     */
    private void extractPlainTextInternal(Node node, StringBuilder stringBuilder)
    {
        // Depth-first walk in document order: a child's own output is written before that of its
        // descendants. For example, a text:p emits its line break before its text.
        NodeList childNodes = node.getChildNodes();
        int length = childNodes.getLength();
        // Local to each call, so the rule holds per parent: only the first text:p among one
        // parent's direct children gets no leading line break. Two sibling paragraphs "a" and "b"
        // give "a\nb".
        boolean firstTextP = true;

        for (int i = 0; i < length; i++)
        {
            Node child = childNodes.item(i);
            if (child.getNodeType() == Node.TEXT_NODE)
            {
                addForTextNode(child, stringBuilder);
            }
            else if (TEXT_P.equals(child.getNodeName()))
            {
                firstTextP = addForTextP(firstTextP, stringBuilder);
            }
            else if (TEXT_S.equals(child.getNodeName()))
            {
                // A text:s element carries its space count in the text:c attribute.
                addForTextC(child, stringBuilder);
            }
            else if (OFFICE_ANNOTATION.equals(child.getNodeName()))
            {
                // annotations and their content are skipped
                continue;
            }
            else if (TEXT_LINE_BREAK.equals(child.getNodeName()))
            {
                addForTextLineBreak(stringBuilder);
            }
            // Annotations never reach this point, so their subtree adds nothing. Text nodes have
            // no children, so the call returns at once for them.
            extractPlainTextInternal(child, stringBuilder);
        }
    }

    /**
     * adds a line break
     * 
     * @param stringBuilder
     *            The text to be extended
     */
    private void addForTextLineBreak(StringBuilder stringBuilder)
    {
        stringBuilder.append(NEW_LINE);
    }

    /**
     * Handle text:c tag
     * 
     * @param child
     *            current node
     * @param stringBuilder
     *            The string buffer
     */
    private void addForTextC(Node child, StringBuilder stringBuilder)
    {
        // For example, text:c="3" appends three spaces. A missing or unparsable value appends one
        // space, and zero or a negative count appends none.
        String textCValue = XMLUtil.getValueFromAttribute(child, TEXT_C);
        if (textCValue == null)
        {
            stringBuilder.append(SPACE);
        }
        else
        {
            try
            {
                int spaceCount = Integer.parseInt(textCValue);
                for (int j = 0; j < spaceCount; j++)
                {
                    stringBuilder.append(SPACE);
                }
            }
            catch (NumberFormatException e)
            {
                stringBuilder.append(SPACE);
            }
        }
    }

    /**
     * Handle a text:p tag.
     * 
     * @param firstTextP
     *            if it is the first seen. To adapt the resulting plain text, we
     *            do not add a new line before the first one.
     * @param stringBuilder
     *            The string buffer to add
     * @return always false, as any following one is not the first
     */
    private boolean addForTextP(boolean firstTextP, StringBuilder stringBuilder)
    {
        if (firstTextP)
        {
            firstTextP = false;
        }
        else
        {
            addForTextLineBreak(stringBuilder);
        }
        return firstTextP;
    }

    /**
     * Handles the current text
     * 
     * @param child
     *            current node
     * @param stringBuilder
     *            The target buffer
     */
    private void addForTextNode(Node child, StringBuilder stringBuilder)
    {
        stringBuilder.append(child.getNodeValue());
    }
}
