package com.elredor.generalStore.utilities.xml;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Helpers for reading DOM nodes.
 */
public final class XMLUtil
{

	private XMLUtil()
	{
	}

	/**
	 * Reads an attribute of a node by its qualified name, e.g. {@code "text:c"}.
	 *
	 * @param node
	 *            the node, may be {@code null}
	 * @param attributeName
	 *            the attribute's qualified name
	 * @return the attribute's value, or {@code null} if the node is {@code null}, has no attributes
	 *         (it is no element) or lacks the attribute
	 */
	public static String getValueFromAttribute(Node node, String attributeName)
	{
		if (node == null)
		{
			return null;
		}
		NamedNodeMap attributes = node.getAttributes();
		if (attributes == null)
		{
			return null;
		}
		Node attribute = attributes.getNamedItem(attributeName);
		if (attribute == null)
		{
			return null;
		}
		return attribute.getNodeValue();
	}
}
