package unique.packagename.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Small DOM helpers for the XML bodies of presence messages.
 */
public class XmlUtils {

	/** Parses UTF-8 XML text, namespace aware. */
	public static Document parseDocument(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Feature not supported by this parser; entities are neither expanded nor fetched below.
		}
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/** The node's text content, or null for a missing node. */
	public static String getText(Node node) {
		if (node == null) {
			return null;
		}
		return node.getTextContent();
	}
}
