package unique.packagename.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Small DOM helpers for the XML bodies of presence messages.
 */
public class XmlUtils {

	/** Parses UTF-8 XML text, namespace aware. */
	public static Document parseDocument(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/** The node's text content, or null for a missing node. */
	public static String getText(Node node) {
		if (node == null) {
			return null;
		}
		return node.getTextContent();
	}
}
