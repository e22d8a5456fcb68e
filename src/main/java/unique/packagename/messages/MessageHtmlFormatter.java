/*
 * Turns plain message text into a small HTML string for display: links for URLs and email
 * addresses, img tags for emoticons, escaped text and <br> for newlines. The work is a chain of
 * splits: linkifyUrls cuts the text at URL matches and hands each gap to linkifyEmails, which cuts
 * at email matches and hands each gap to insertEmoticons, which cuts at emoticon matches and
 * escapes what is left. A span claimed by an earlier stage never reaches a later one, so a smiley
 * inside a URL stays plain link text.
 */
package unique.packagename.messages;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jalvatra.util.LogFacade;

public class MessageHtmlFormatter {

    public static String format(String message) {
        return linkifyUrls(message);
    }

    private static String linkifyUrls(String message) {
        StringBuilder buf = new StringBuilder();

        // The pattern is compiled on every call. Text before, between and after matches is passed
        // on, and matched URLs become links. Example: "go to a.com now" gives linkifyEmails("go to
        // "), the link for "a.com", then linkifyEmails(" now").
        Matcher matcher = Pattern.compile(LINK_PATTERN).matcher(message);

        int last = 0;
        while(matcher.find()) {
            buf.append(linkifyEmails(message.substring(last, matcher.start())));
            buf.append(buildLink(matcher.group(1)));
            last = matcher.end();
        }

        buf.append(linkifyEmails(message.substring(last)));
        return buf.toString();
    }

    private static String buildLink(String url) {
        String href = url.contains("://") ? url : HTTP_PRETEXT + url;
        return String.format(LINK_OPEN_TAG, escapeHtml(href), escapeHtml(url));
    }

    /**
     * Same splitting as linkifyUrls, one level down: matched addresses become mailto links and
     * every gap goes to insertEmoticons.
     */
    private static String linkifyEmails(String message) {
        StringBuilder buf = new StringBuilder();

        Matcher matcher = Pattern.compile(EMAIL_PATTERN).matcher(message);

        int last = 0;
        while(matcher.find()) {
            buf.append(insertEmoticons(message.substring(last, matcher.start())));
            buf.append(buildMailLink(matcher.group(1)));
            last = matcher.end();
        }

        buf.append(insertEmoticons(message.substring(last)));
        return buf.toString();
    }

    /**
     * Escapes only &, <, > and the double quote, which covers element text and the double-quoted
     * attribute values built here.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Runs after escapeHtml, so the <br> it adds is not escaped itself. Only \n is replaced; a \r
     * is left in place.
     */
    private static String newlinesToBreaks(String message) {
        StringBuffer buf = new StringBuffer();

        Matcher matcher = Pattern.compile("\n").matcher(message);

        while(matcher.find()) {
            matcher.appendReplacement(buf, "<br>");
        }

        matcher.appendTail(buf);
        return buf.toString();
    }


    private static String buildMailLink(String address) {
        return String.format(LINK_OPEN_TAG, escapeHtml("mailto:" + address), escapeHtml(address));
    }

    /**
     * Last stage: each gap between emoticons is escaped and then gets <br> for newlines, while
     * each matched emoticon becomes an img whose src is the emoticon text itself, the same key
     * Emoticons.getIconResource looks up. Example: "hi :)" gives "hi " followed by <img
     * src=":)"/>.
     */
    private static String insertEmoticons(String message) {
        StringBuilder buf = new StringBuilder();

        Matcher matcher = Emoticons.pattern.matcher(message);

        int last = 0;
        while(matcher.find()) {
            buf.append(newlinesToBreaks(escapeHtml(message.substring(last, matcher.start()))));
            buf.append(buildImgTag(matcher.group(1)));
            last = matcher.end();
        }

        buf.append(newlinesToBreaks(escapeHtml(message.substring(last))));
        return buf.toString();
    }


    private static String buildImgTag(String emot) {
        return String.format(IMG_OPEN_TAG, encodeImgSource(emot));
    }

    /**
     * replaceEach works in one pass, so an & it inserts is not encoded again: "($)" becomes
     * "(&#36;)", not "(&amp;#36;)".
     */
    private static String encodeImgSource(String imgText) {
        String imgSource = "";
        // On any Throwable the src stays an empty string.
        try {
            imgSource = org.apache.commons.lang3.StringUtils.replaceEach(imgText, htmlParts, encoded);
        } catch (Throwable t) {
            LogFacade.warning("MessageHtmlFormatter error encoding img tag: " + t);
        }
        return imgSource;
    }

    /**
     * These two arrays pair up by index: "&" with "&amp;", … "$" with "&#36;". Keep them the same
     * length and order.
     */
    private static final String[] htmlParts = new String[] {"&", "\"", "<", ">", "$"};
    private static final String[] encoded = new String[] {"&amp;", "&quot;", "&lt;", "&gt;", "&#36;"};

    private static final String IMG_OPEN_TAG = "<img src=\"%s\"/>";
    private static final String LINK_OPEN_TAG = "<a href=\"%s\">%s</a>";
    private static final String HTTP_PRETEXT = "http://";

    private static final String _port = "(?::[0-9]{1,5})?";
    /**
     * The last label must be 2 or 3 ASCII letters followed by a word boundary; each earlier label
     * is word characters or hyphens followed by a dot.
     */
    private static final String _domain_name = "(?:\\b(?:(?:(?:[\\w\\-]+)\\.)+[a-zA-Z]{2,3})\\b)";
    /**
     * The empty last alternative makes the scheme optional, so bare domains such as a.com match
     * too.
     */
    private static final String _http_proto = "(?:(?:ftp|http|https):\\/\\/|)";
    /**
     * Each /word segment must be followed by another slash, so this takes directories only and
     * leaves the last segment to the file-name part.
     */
    private static final String _any_directory = "(?:(?:(?:\\/\\w+)(?=\\/))+)?";
    private static final String _file_name = "(?:[\\w#!:,\\.\\?@\\+=&%!\\-\\/\\(\\)]+)?";

    private static final String LINK_PATTERN = "(" +
                _http_proto +                                                                                     // protocol i.e. http, https
                "(?<![@\\.])" +                                                                                   // don't match twitter handles nor emails
                _domain_name +                                                                                    // domain name
                        "(?![@])" +                                                                             // don't match pre-emails
                        _port +                                                                                 // optional port					 i.e. :8080
                        _any_directory +                                                                                 // optional directory i.e. /path/
                        "(?:\\/?" +                                                                             // slash before file name i.e./
                        _file_name +                                                                            // file name i.e. index.html, #hash, anchor, query
                        ")?" +
                        ")";                                                                                    // end subgroup catching link

    /**
     * Group 1 is the whole address: word characters, hyphens and dots, an @, then a dotted domain
     * ending in 2 or 3 letters.
     */
    private static final String EMAIL_PATTERN = "([\\w\\-\\.]+@(?:[\\w\\-\\.]+\\.[a-zA-Z]{2,3}))";

}
