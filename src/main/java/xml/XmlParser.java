package xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * Parses an XML document (DOM) and offers lookups of elements, embedded values and attributes.
 */
public class XmlParser {

	/**
	 * Null until a parse succeeds, and set back to null by a failed parse.
	 */
	protected Document document;

	public XmlParser() {
	}

	public XmlParser(String xml, String encoding) {
		// Null xml leaves the parser invalid. An unknown encoding name makes Charset.forName
		// throw.
		if (xml != null) {
			parse(new ByteArrayInputStream(xml.getBytes(Charset.forName(encoding))));
		}
	}

	public boolean isValid() {
		return document != null;
	}

	protected boolean parse(InputStream is) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(is);
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to parse XML: " + e.getMessage());
			document = null;
			return false;
		}
	}

	protected boolean parse(File file) {
		try (InputStream is = new java.io.FileInputStream(file)) {
			return parse(is);
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to read " + file + ": " + e.getMessage());
			document = null;
			return false;
		}
	}

	/**
	 * Returns the first element with the given name found within maxDepth levels
	 * from the document element (which is level 1), or null.
	 */
	public Node goDeepAndGetElementNode(String name, int maxDepth) {
		if (document == null) {
			return null;
		}
		// With maxDepth 1 only the document element itself is checked; 2 adds its children.
		return findElement(document.getDocumentElement(), name, 1, maxDepth);
	}

	/**
	 * Depth first in document order, so the first match in document order wins, not the shallowest
	 * one.
	 */
	private Node findElement(Node node, String name, int depth, int maxDepth) {
		if (node == null || depth > maxDepth) {
			return null;
		}
		if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
			return node;
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node found = findElement(children.item(i), name, depth + 1, maxDepth);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Returns the text of the first child element of parent with the given name, or "" when there is none.
	 */
	public String getEmbeddedNodeValue(Node parent, String childName) {
		return getEmbeddedNodeValue(parent, childName, "");
	}

	public String getEmbeddedNodeValue(Node parent, String childName, String def) {
		if (parent == null) {
			return def;
		}
		// Looks at direct children only; a deeper element with that name is not found.
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(childName)) {
				// getTextContent joins the text of all descendants of the child.
				return child.getTextContent();
			}
		}
		return def;
	}

	public int getEmbeddedNodeValueInt(Node parent, String childName, int def) {
		try {
			// The default is passed as text, so a missing child gives def. The value is trimmed,
			// e.g. " 42 " gives 42; text that is not a number also gives def.
			return Integer.parseInt(getEmbeddedNodeValue(parent, childName, "" + def).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Appends the value of the attribute to out; returns false when the node does not have it.
	 */
	public boolean getAttributeValue(Node node, String attr, StringBuffer out) {
		// hasAttribute is checked because getAttribute returns "" for a missing attribute too.
		if (!(node instanceof Element) || !((Element) node).hasAttribute(attr)) {
			return false;
		}
		out.append(((Element) node).getAttribute(attr));
		return true;
	}
}
