/*
 * Wraps an integer error code, which toString renders as "XmppError: code".
 */
package unique.packagename.service.xmpp;

public class XmppError {
	private int code;
	
	public int getCode() {
		return code;
	}
	
	@Override
	public String toString() {
		return String.format("XmppError: %d", code);
	}
}
