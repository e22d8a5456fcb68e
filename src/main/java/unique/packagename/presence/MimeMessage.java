/*
 * Parses the text of a SIP NOTIFY carrying a multipart body into its parts. parse reads start
 * line, headers and body through HttpMessage, takes the boundary from the Content-Type header and
 * hands the body to splitParts, which cuts it at the boundary delimiters; each piece is then split
 * by MimePart.parse into its own headers and content. Any failure along the way is reported as a
 * ParseException.
 */
package unique.packagename.presence;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.util.HttpMessage;
import unique.packagename.util.HttpMessage.HttpHeader;

/** Representation of MIME message, parts included. */
public class MimeMessage {

    /** Collection of multipart message parts. */
    private MimePart[] parts;
    /** Base message */
    private HttpMessage message;

    private MimeMessage(HttpMessage message, MimePart[] parts) {
        this.message = message;
        this.parts = parts;
    }

    /** Number of parts contained in this MIME message. */
    public int getPartCount() {
        return parts.length;
    }

    /** Get selected part of this MIME message. */
    public MimePart getPart(int partIndex) {
        return parts[partIndex];
    }

    /** Parse MIME message from (base message to process, given as string). */
    public static MimeMessage parse(String baseMessage) throws ParseException {
        try {
            HttpMessage message = HttpMessage.parse(baseMessage);
            // Messages whose start line does not begin with NOTIFY are rejected before any part is
            // split.
            if (!message.getStartLine().startsWith("NOTIFY")) throw new ParseException("Not NOTIFY", 0);
            String contentType = message.getHeader("Content-Type");
            String boundary = HttpMessage.extractQuotedValue(contentType, "boundary");
            MimePart[] parts = splitParts(message.getBody(), boundary);
            return new MimeMessage(message, parts);
        } catch (ParseException pe) {
            throw pe;
        } catch (Exception e) {
            throw new ParseException(e.toString(), 0);
        }
    }

    /**
     * Example with boundary b and body "--b\r\nX\r\n--b\r\nY\r\n--b--": the first delimiter is at
     * 0, the next "--b\r\n" ends the part "X\r\n"; searching from there finds no further
     * delimiter, so the closing "--b--" ends "Y\r\n". Text before the first delimiter is skipped,
     * and each part keeps the CRLF that precedes the next delimiter.
     */
    private static MimePart[] splitParts(String body, String boundary) {
        int searchStart = 0;
        int base = 0;
        int end = body.length() - 1;
        ArrayList<String> retParts = new ArrayList<String>(5);
        String delim = String.format("--%s\r\n", boundary);
        String endDelim = String.format("--%s--", boundary);
        while (true) {
            base = body.indexOf(delim, searchStart);
            if (base < 0) {
                break;
            }
            if (base >= end) {
                break;
            }
            int baseEnd = body.indexOf(delim, base + 1);
            if (baseEnd < 0) {
                baseEnd = body.indexOf(endDelim, base + 1);
                if (baseEnd < 0) {
                    break;
                }
            }
            String individualPart = body.substring(base + delim.length(), baseEnd);
            retParts.add(individualPart);
            // The next search starts at the delimiter that ended this part, so it is found again
            // as the start of the following part.
            searchStart = baseEnd;
        }
        MimePart[] parts = new MimePart[retParts.size()];
        for (int i = 0; i < parts.length; ++i) {
            parts[i] = MimePart.parse(retParts.get(i));
        }
        return parts;
    }

    /** Single part inside MIME message */
    public static class MimePart {

        /** Created part body */
        private String body;

        /** Headers of MIME part. */
        private Map<String, HttpHeader> headers;

        public MimePart(Map<String, HttpHeader> headers, String body) {
            this.headers = headers;
            this.body = body;
        }

        /** Get value of Content-Type header. */
        public String getContentType() {
            // Looks up the exact key "Content-Type" in the header map built by parseHeaders.
            HttpHeader header = headers.get("Content-Type");
            return header.getValue();
        }

        /** Get parts body. */
        public String getBody() {
            return body;
        }

        /** Parse mime part. */
        public static MimePart parse(String baseMessage) {
            // Headers end at the first blank line; a part without "\r\n\r\n" makes substring fail,
            // which MimeMessage.parse turns into a ParseException.
            final String delim = "\r\n\r\n";
            int headerEnd = baseMessage.indexOf(delim);

            String hdrs = baseMessage.substring(0, headerEnd);
            String content = baseMessage.substring(headerEnd + delim.length());

            Map<String, HttpHeader> headers = new HashMap<String, HttpMessage.HttpHeader>();
            HttpMessage.parseHeaders(hdrs, headers);
            return new MimePart(headers, content);
        }
    }
}
