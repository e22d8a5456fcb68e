package unique.packagename.service.xmpp;

public class XmppException extends Exception {
	private XmppError error;
	
	public XmppError getError() {
		return error;
	}
	
	/**
	 * The text comes from XmppError.toString when error is set, else from Exception.toString.
	 */
	@Override
	public String toString() {		
		return error != null ? error.toString() : super.toString();
	}
}
