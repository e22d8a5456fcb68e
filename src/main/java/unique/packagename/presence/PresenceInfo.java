/*
 * Builds a presence snapshot from a parsed NOTIFY. parse looks for RLMI parts, reads fullState and
 * version from their list element, and for the n-th resource element reads the PIDF document in
 * MIME part n, storing a VippiePresence keyed by SIP user. Resources whose PIDF part is missing,
 * not PIDF, or fails to parse are stored as offline. The free text in text elements is URL-encoded
 * before XML parsing and decoded again after it.
 */
package unique.packagename.presence;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.jalvatra.sip.PresenceManager;
import com.jalvatra.sip.PresenceManager.PresenceStatus;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;

import unique.packagename.presence.MimeMessage.MimePart;
import unique.packagename.util.XmlUtils;

/**
 * Presence information, aggregated from collection of mime parts. Contains
 * informations about and version of presence aggreagation.
 */
public class PresenceInfo {

    private Map<String, PresenceStatus> entries;
    private boolean fullState;
    private int version;

    public PresenceInfo(boolean fullState, int version, Map<String, PresenceStatus> entries) {
        super();
        this.fullState = fullState;
        this.version = version;
        this.entries = entries;
    }

    public boolean isFullState() {
        return fullState;
    }

    public int getVersion() {
        return version;
    }

    public Map<String, PresenceStatus> getEntries() {
        return entries;
    }

    /** Parse mime message. */
    public static PresenceInfo parse(MimeMessage message) {
        // Defaults returned when no RLMI part is present or its list element cannot be read.
        int presenceVersion = 1;
        boolean presenceFullState = false;
        Map<String, PresenceStatus> resourcesByUri;
        resourcesByUri = new HashMap<String, PresenceManager.PresenceStatus>();
        for (int partIndex = 0; partIndex < message.getPartCount(); ++partIndex) {
            MimePart part = message.getPart(partIndex);
            // Every RLMI part is processed; a later one overrides fullState and version and adds
            // to the same map.
            if (isRlmiPart(part)) {
                try {
                    // Encoding the text element first keeps characters such as '<' or '&' in free
                    // text from breaking the XML parse.
                    Document preparedDoc = XmlUtils.parseDocument(encodeTextElement(part.getBody()));
                    Element listElement = (Element) preparedDoc.getElementsByTagName("list").item(0);
                    String fullState = listElement.getAttributes().getNamedItem("fullState")
                            .getNodeValue();
                    presenceFullState = Boolean.parseBoolean(fullState);
                    presenceVersion = Integer.parseInt(listElement.getAttributes()
                            .getNamedItem("version").getNodeValue());
                    parseResourceList(message, listElement, resourcesByUri);
                } catch (Exception e) {
                    LogFacade.error("Erro while parsing chunk body: " + e);
                }
            }
        }
        return new PresenceInfo(presenceFullState, presenceVersion, resourcesByUri);
    }

    /** URL-encodes the content of the first text element. */
    private static String encodeTextElement(String body) {
        // Example: "<text>a b</text>" gives start 6 and end 9, and "a b" becomes "a+b". With
        // neither tag, start is -1+6=5 and end is -1, so the body is returned as is; an empty
        // "<text></text>" is also left unchanged. URLEncoder output contains no '$' or '\', so it
        // has no special meaning as a replaceFirst replacement.
        String openDelim = "<text>";
        String closeDelim = "</text>";
        int escapedStart = body.indexOf(openDelim) + openDelim.length();
        int escapedEnd = body.indexOf(closeDelim);
        if (escapedStart > escapedEnd) {
            return body;
        }
        try {
            String textContent = body.substring(escapedStart, escapedEnd);
            String decoded = URLEncoder.encode(textContent, "UTF-8");
            String replaced = body.replaceFirst(Pattern.quote(textContent), decoded);
            return replaced;
        } catch (Exception e) {
            LogFacade.error("RlmiPresenceInfo: error crapy fixing presence ", e);
            return body;
        }
    }

    private static boolean isRlmiPart(MimePart part) {
        String contentType = part.getContentType();
        if (contentType != null && contentType.startsWith("application/rlmi+xml")) {
            return true;
        }
        return false;
    }

    private static boolean isPidfPart(MimePart part) {
        String contentType = part.getContentType();
        if (contentType != null && contentType.startsWith("application/pidf+xml")) {
            return true;
        }
        return false;
    }

    /**
     * Handle presence information about resources in single resource list.
     */
    private static void parseResourceList(MimeMessage message, Element listElement,
            Map<String, PresenceStatus> into) {
        // Resources are visited in document order; resource i (from 0) is paired with MIME part
        // i+1.
        NodeList resourceNodes = listElement.getElementsByTagName("resource");
        for (int resourceIndex = 0; resourceIndex < resourceNodes.getLength(); ++resourceIndex) {
            handleResource(message, resourceNodes.item(resourceIndex), resourceIndex + 1, into);
        }
    }

    /** Handle presence information about one shared resource, whose pidf is part partIndex. */
    private static void handleResource(MimeMessage message, Node node, int partIndex,
            Map<String, PresenceStatus> into) {
        // A resource without a uri attribute throws here; the exception reaches the catch in parse
        // and stops the remaining resources.
        String resourceUri = node.getAttributes().getNamedItem("uri").getNodeValue();
        LogFacade.verbose("RlmiPresenceInfo: handleResource for " + resourceUri);
        if (resourceUri != null) {
            // Fallback when the PIDF part cannot be used: the user part of the resource URI is
            // marked offline.
            if (!parsePidfPart(message, resourceUri, partIndex, into)) {
                String ret = SipUri.parse(resourceUri).getUser();
                // offline
                into.put(ret, new VippiePresence(3));
                LogFacade
                        .verbose("RlmiPresenceInfo: handleResource : problem handling instancee for "
                                + resourceUri + "- setting Offline");
            }

        } else {
            String ret = SipUri.parse(resourceUri).getUser();
            // offline
            into.put(ret, new VippiePresence(3));
            LogFacade.verbose("RlmiPresenceInfo: handleResource : problem handling instancee for "
                    + resourceUri + "- setting Offline");
        }
    }

    /**
     * Parse the pidf part and store the presence status of its entity.
     */
    private static boolean parsePidfPart(MimeMessage message, String resourceUri, int partIndex,
            Map<String, PresenceStatus> into) {
        try {
            if (resourceUri == null) {
                return false;
            }
            // The n-th resource of the list reads part n (part 0 is the list). A missing part
            // makes getPart throw, and false is returned.
            MimePart messagePart = message.getPart(partIndex);
            if (isPidfPart(messagePart)) {
                Document pidfDocument = XmlUtils.parseDocument(encodeTextElement(messagePart.getBody()));
                Element presenceNode = (Element) pidfDocument.getElementsByTagName("presence").item(
                        0);
                String entity = presenceNode.getAttributes().getNamedItem("entity").getNodeValue();
                // Strips the transport parameter, so an entity "sip:user@host;transport=tcp" is
                // parsed as "sip:user@host".
                if (entity.contains(";transport=tcp")) entity = entity.replace(";transport=tcp", "");
                SipUri uri = SipUri.parse(entity);
                String date = XmlUtils.getText(pidfDocument.getElementsByTagName("alc").item(0));
                Node to = pidfDocument.getElementsByTagName("text").item(0);
                String activity = XmlUtils.getText(to);
                // Reverses encodeTextElement; '+' decodes back to a space.
                activity = URLDecoder.decode(activity, "UTF-8");

                Node basic = pidfDocument.getElementsByTagName("basic").item(0);
                String basicInfo = XmlUtils.getText(basic);
                // "open" maps to code 2 and "push" to 6; any other value, including a missing
                // basic element, maps to 3.
                if ("open".equals(basicInfo)) {
                    // available
                    into.put(uri.getUser(), new VippiePresence(2, activity,
                            date));
                } else if ("push".equals(basicInfo)) {
                    into.put(uri.getUser(), new VippiePresence(6, activity, date));
                } else {
                    // offline
                    into.put(uri.getUser(), new VippiePresence(3, activity,
                            date));
                }
                // The map key is the user of the PIDF entity, not of the resource URI, so a
                // mismatching entity stores the status under a different key.
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            LogFacade.error("Error while parsing instance node: " + e);
            return false;
        }

    }

}
