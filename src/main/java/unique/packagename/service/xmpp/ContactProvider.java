/*
 * Defines lookups for XMPP contacts, their presence and their avatar bitmaps, by jid or by
 * contact.
 */
package unique.packagename.service.xmpp;

import android.graphics.Bitmap;

public interface ContactProvider {
	
	public interface ContactObserver {

	}
	
	public XmppContact findContact(String jid);	
	public ContactPresence getContactPresence(XmppContact contact);
	public ContactPresence getPresence(String jid);
	public Bitmap getAvatar(String jid);
}
