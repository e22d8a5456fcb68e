/*
 * Implements XmppService as a shared object that does nothing: account, connection, listener and
 * contact calls are ignored. getContactProvider returns one shared provider that finds no contact
 * and no avatar, and reports presence -1 with an empty jid and status. getInstance returns the
 * same static instance on every call.
 */
package unique.packagename.service.xmpp;

import android.graphics.Bitmap;

public class NullXmppService implements XmppService {

	public static class NullContactProvider implements ContactProvider {

		@Override
		public XmppContact findContact(String jid) {
			// Null means no contact was found; getContactPresence accepts that null, since it
			// ignores its argument.
			return null;
		}    
		@Override
		public ContactPresence getContactPresence(XmppContact contact) {
			// Presence -1 falls through to the gray icon in ContactPresence.getStatusIconRes.
			return new ContactPresence("", -1, "");
		}
		@Override
		public ContactPresence getPresence(String jid) {
			return new ContactPresence("", -1, "");
		}
		@Override
		public Bitmap getAvatar(String jid) {
			return null;
		}
	}
	
	private static final NullXmppService INSTANCE = new NullXmppService();
	private static final XmppAccount EMPTY_ACCOUNT = new XmppAccount();
	private static final ContactProvider EMPTY_PROVIDER = new NullContactProvider();

	public static XmppService getInstance() {
		return INSTANCE;
	}

	@Override
	public void setAccount(XmppAccount account) {
	}

	@Override
	public void connect() {
	}

	@Override
	public void disconnect() {
	}
	@Override
	public void addConnectionListener(ConnectionListener listener) {}
	
	@Override
	public void addChatListener(ChatListener listener) {
	}
    @Override
    public void removeChatListener(ChatListener listener) {
    }
	@Override
	public ContactProvider getContactProvider() {
		return EMPTY_PROVIDER;
	}
	@Override
	public void addContact(XmppContact contact) {}
	@Override
	public void removeContact(XmppContact contact) {}
	@Override
	public void blockContact(XmppContact contact) {}

}
