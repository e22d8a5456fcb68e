/*
 * Turns a voicemail XML document into VoicemailMessage objects collected in the parser's own list.
 * parseVoicemailXml unescapes the text, parses it as UTF-8 with DOCTYPE declarations refused where
 * the parser supports that, and makes one message from each element child of the root. Results
 * from successive calls accumulate in the same list, which getVoicemails returns directly.
 */
package unique.packagename.features.voicemail;

import org.apache.commons.lang3.StringEscapeUtils;

import com.jalvatra.util.LogFacade;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VoicemailParser {

	/**
	 * Non-static inner class, so instances exist only through a VoicemailParser; fields absent
	 * from the XML keep these defaults.
	 */
	public class VoicemailMessage {
		public String callerAni = "";
		public String displayName = "";
		public String messageStart = "";
		public String id = "";
		public int duration = 0;
		public int messageType = 0;
	}

	private ArrayList<VoicemailMessage> voicemails = new ArrayList<VoicemailParser.VoicemailMessage>();

	public Boolean parseVoicemailXml(String xml) {
		// Entities are decoded before parsing, so escaped markup inside the string is parsed as
		// real elements.
		xml = StringEscapeUtils.unescapeXml(xml);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// With this feature on, a document containing a DOCTYPE fails to parse and the method
			// returns false.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// parser does not support the feature, go on with its defaults
		}
		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		ByteArrayInputStream message = null;
		try {
			message = new ByteArrayInputStream(xml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		Document doc = null;
		try {
			doc = builder.parse(message);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (doc != null) {
			// The root is the document's first child node.
			Node root = doc.getChildNodes().item(0);
			LogFacade.debug("Parent node to: " + root.getNodeName());
			NodeList parent = root.getChildNodes();
			NodeList children = doc.getElementsByTagName("voicemail_message");
			int length = children.getLength();
			// Every child element of the root yields one message, whatever its name.
			for (int i = 0; i < parent.getLength(); i++) {
				Node sub = parent.item(i);
				if (sub.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				NodeList attrs = sub.getChildNodes();
				VoicemailMessage msg = new VoicemailMessage();
				// Names are matched case-insensitively, so ID and id both fill msg.id; unknown
				// names are skipped.
				for (int n = 0; n < attrs.getLength(); n++) {
					Node attr = attrs.item(n);
					String nn = attr.getNodeName();
					// An empty element has no text node and leaves the field at its default.
					if (attr.getFirstChild() != null) {
						if (nn.equalsIgnoreCase("id")) {
							msg.id = new String(attr.getFirstChild().getNodeValue());

						} else if (nn.equalsIgnoreCase("caller_ani")) {
							msg.callerAni = new String(attr.getFirstChild().getNodeValue());
						} else if (nn.equalsIgnoreCase("display_name")) {
							msg.displayName = new String(attr.getFirstChild().getNodeValue());
						} else if (nn.equalsIgnoreCase("message_type")) {
							// A non-numeric value throws NumberFormatException out of the method.
							msg.messageType = new Integer(attr.getFirstChild().getNodeValue());
						} else if (nn.equalsIgnoreCase("message_start")) {
							msg.messageStart = new String(attr.getFirstChild().getNodeValue());
						} else if (nn.equalsIgnoreCase("duration")) {
							msg.duration = new Integer(attr.getFirstChild().getNodeValue());
						}
					}
				}
				voicemails.add(msg);
			}
			// True means only that the document parsed; it may have yielded no messages.
			return true;
		}
		LogFacade.debug("Dom is null, exiting");
		return false;
	}

	public ArrayList<VoicemailMessage> getVoicemails() {
		return voicemails;
	}

}
