/*
 * Contract for presence. It also listens to contacts and SIP manager events, and lets callers set
 * presence, look up a peer's status and follow changes. PresenceStatus holds a numeric status, a
 * note and a status note, and maps the status to a drawable.
 */
package com.jalvatra.sip;

import com.jalvatra.contacts.ContactsProvider;

import unique.packagename.R;

public interface PresenceManager  extends ContactsProvider.ContactsListener, ISipManager.SipManagerListener {
	public interface PresenceListener {
		public void onPresenceChanged(SipUri peer, int status, String note);
		public void onNoteChanged(SipUri peer, String message);
		public void onPresenceCleared();
	}
	
    public static class PresenceStatus {
		private int status;
		private String note;

		private String statusNote;

		public PresenceStatus() {
			// A new status starts at 3 with empty note and status note, which getStatusIcon shows
			// as gray.
			status = 3;
			note = "";
			statusNote = "";
		}

		public int getStatus() {
			return status;
		}

		public String getNote() {
			return note;
		}

		public String getStatusNote() {
			return statusNote;
		}

		/**
		 * The setters are protected, so only subclasses or classes in this package can change a
		 * status.
		 */
		protected void setStatus(int status) {
			this.status = status;
		}
		
		protected void setNote(String note) {
			this.note = note;
		}
		
		protected void setStatusNote(String statusNote) {
			this.statusNote = statusNote;
		}
    	
		@Override
		public String toString() {
			// Shows only status and note; statusNote is left out.
			return String.format("Presence: %d Text: %s", status, note);
		}
		
		public int getStatusIcon() {
			final int status1 = getStatus();

			// Gray is the default: only 2 maps to green and 6 to push, so, for example, 3, 4, 5 or
			// any unlisted value gives gray.
			int result = R.drawable.ic_status_gray;
			switch (status1) {
				case 2:
					result = R.drawable.ic_status_green;
					break;
				case 4:
					result = R.drawable.ic_status_gray;
					break;
				case 5:
					result = R.drawable.ic_status_gray;
					break;
				case 6:
					result = R.drawable.ic_status_push;
					break;
			}
			return result;
		
		}
    }

	public void addListener(PresenceListener listener);
	public PresenceStatus getPresenceStatus(SipUri uri);
	public void removeListener(PresenceListener listener);
	public void setPresence(int status, String note);
	public void init(ISipManager sipManager);
	public void close();

	public int getPresenceMode();
	public int getPendingCount();

	PresenceStatus getDefaultPresence();
}
