/*
 * Doubles each tilde on escape and turns each pair back into one on unescape, so "a~b" becomes
 * "a~~b" and back again.
 */
package unique.packagename.messages;

public class TildeEscaper {

    public static String escape(String m) {
        return m.replaceAll("~", "~~");
    }

    public static String unescape(String m) {
        return m.replaceAll("~~", "~");
    }

}
