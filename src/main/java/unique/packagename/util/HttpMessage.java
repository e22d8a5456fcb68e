/*
 * Splits a raw HTTP-style message into its start line, a map of headers and the body. It also
 * offers a regex helper that pulls quoted key="value" parts out of a header value.
 */
package unique.packagename.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpMessage {
	private static final String EOL = "\r\n";

	private String startLine;
	private Map<String, HttpHeader> headers;
	private String body;

	public static HttpMessage parse(String message) {
		int bEnd = message.indexOf(EOL);
		// The message must contain a CRLF, and a blank line (CRLF CRLF) after the headers;
		// otherwise indexOf gives -1 and substring throws.
		String line = message.substring(0, bEnd);

		int hBegin = bEnd + EOL.length();
		int hEnd = message.indexOf(EOL + EOL, hBegin);
		String headersText = message.substring(hBegin, hEnd);

		Map<String, HttpHeader> headers = new HashMap<String, HttpHeader>();
		parseHeaders(headersText, headers);

		int bodyBegin = hEnd + (EOL + EOL).length();
		int bodyEnd = message.length();
		String body = message.substring(bodyBegin, bodyEnd);

		return new HttpMessage(line, headers, body);
	}

	public static void parseHeaders(String headersText, Map<String, HttpHeader> headers) {
		int pos = 0;

		String pattern = "^(\\S+)\\s*:\\s*(.+)$";
		Pattern p = Pattern.compile(pattern);
		Matcher m;

		while (pos < headersText.length()) {
			int hEnd = headersText.indexOf(EOL, pos);
			// When no further CRLF is found, indexOf gives -1, so the rest of the text is taken as
			// the last line.
			if (hEnd <= 0) {
				hEnd = headersText.length();
				if (hEnd <= pos) {
					break;
				}
			}

			String headerLine = headersText.substring(pos, hEnd);
			pos = hEnd + EOL.length();

			m = p.matcher(headerLine);
			if (m.find()) {
				String name = m.group(1);
				String value = m.group(2);
				// Names keep their case, and for a repeated name only the last value is kept.
				headers.put(name, new HttpHeader(name, value));
			}
		}
	}

	public static String extractQuotedValue(String str, String key) {
		// The key goes into the pattern as is, and the lazy group stops at the first closing
		// quote. For key nonce in nonce="ab", realm="c" it returns ab; with no match it returns
		// null.
		String pattern = String.format("%s=\"(.+?)\"", key);
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(str);

		if (m.find() && m.groupCount() >= 1) {
			return m.group(1);
		} else return null;
	}

	private HttpMessage(String line, Map<String, HttpHeader> headers, String body) {
		this.startLine = line;
		this.headers = headers;
		this.body = body;
	}

	public String getStartLine() {
		return startLine;
	}

	public String getHeader(String name) {
		// Callers must ask only for names that are present; for a missing name, get returns null
		// and this call throws.
		return headers.get(name).getValue();
	}

	public String getBody() {
		return body;
	}

	public static class HttpHeader {
		private String name;
		private String value;

		public HttpHeader(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
