/*
 * Holds one contact's presence code and status text, and keeps both the full jid and a bare jid
 * with the trailing resource removed. getStatusIconRes maps a presence code to a drawable: codes 2
 * and 4 give green, and every other code gives gray.
 */
package unique.packagename.service.xmpp;

import unique.packagename.R;

public class ContactPresence {
	private String jid;
	private String bareJid;
	private int presence;
	private String status;

	public ContactPresence(String jid, int presence, String status) {
		this.jid = jid;
		this.bareJid = stripResource(jid);
		this.presence = presence;
		this.status = status;
	}
	
	private String stripResource(String jid) {
		// lastIndexOf drops only the text after the final slash, so a/b/c becomes a/b; a jid with
		// no slash is kept whole.
		int n = jid.lastIndexOf('/');
		if (n >= 0) {
			return jid.substring(0, n);
		}
		return jid;
	}

	public int getPresence() {
		return presence;
	}
	
	public String getStatus() {
		return status;
	}
	
	@Override
	public String toString() {
		return String.format("jid: %s presence: %d status: %s", jid, presence, status);
	}

	public static int getStatusIconRes(int presence) {
		switch (presence) {
		case 2:
		case 4:
			return R.drawable.ic_status_green;

		case 3:
		case 6:
			return R.drawable.ic_status_gray;
		}
		return R.drawable.ic_status_gray;
	}
}
