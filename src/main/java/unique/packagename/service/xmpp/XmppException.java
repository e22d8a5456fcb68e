package unique.packagename.service.xmpp;

public class XmppException extends Exception {
	private XmppError error;
	
	public XmppError getError() {
		return error;
	}
	
	/**
	 * Requires error to be set. The text comes entirely from XmppError.toString.
	 */
	@Override
	public String toString() {		
		return error.toString();
	}
}
