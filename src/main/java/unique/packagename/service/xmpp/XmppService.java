/*
 * Defines an XMPP client: account setup, connect and disconnect, chat and connection listeners,
 * contact provider access and contact changes. Only addContact declares XmppException.
 */
package unique.packagename.service.xmpp;

public interface XmppService {
	public void setAccount(XmppAccount account);
	public void connect();
	public void disconnect();
	public void addConnectionListener(ConnectionListener listener);
	public void addChatListener(ChatListener listener);
	public void removeChatListener(ChatListener listener);
	public ContactProvider getContactProvider();
	public void addContact(XmppContact contact) throws XmppException;
	public void removeContact(XmppContact contact);
	public void blockContact(XmppContact contact);	
}
