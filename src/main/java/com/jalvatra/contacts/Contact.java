/*
 * Models an address-book contact as a display name, a numeric id and an ordered list of Phone
 * entries, each a typed Uri. A current-phone index picks one entry for callers. It is a plain int
 * that is not adjusted when phones are added or removed, so getCurrentPhone range-checks it and
 * returns null when it falls outside the list. setSipUri rewrites the first SIP entry in place or
 * inserts a new one at the front. Contacts compare equal by id alone.
 */
package com.jalvatra.contacts;

import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unique.packagename.service.xmpp.XmppUri;

public class Contact {

	/**
	 * Marks a contact that has no stored id; both constructors start with it.
	 */
	public static final int ID_INVALID = -1;

	public static class Phone {

		public static final int TYPE_SIP_URI = 1;
		public static final int TYPE_HOME = 2;
		public static final int TYPE_MOBILE = 3;
		public static final int TYPE_WORK = 4;
		public static final int TYPE_XMPP = 5;
		public static final int TYPE_VIPPIE_ID = 6;
		public static final int TYPE_OTHER = -1;

		int mType;
		Uri mUri;

		Phone(String number, int type) {
			// Turns the raw number into a Uri chosen by type before delegating.
			this(createUriByType(number, type), type);
		}

		public Phone(Uri uri, int type) {
			mUri = uri;
			mType = type;
		}

		public int getType() {
			return mType;
		}
		

		public Uri getUri() {
			return mUri;
		}

		/**
		 * Only TYPE_XMPP yields an XmppUri; SIP and every other type parse as a SipUri. Appending
		 * "" turns a null number into the text "null" rather than passing null.
		 */
		private static final Uri createUriByType(String number, int type) {
			switch (type) {
			case TYPE_SIP_URI:
				return SipUri.parse(number + "");
			case TYPE_XMPP:
			    return XmppUri.fromString(number);
			default:
				return SipUri.parse(number + "");
			}
			
		}

		@Override
		public boolean equals(Object o) {
			
			if (!(o instanceof Phone))
				return false;
			else if (o == this)
				return true;

			// compares type and uri

			Phone phone = (Phone) o;
			// Both type and Uri must match, so a SIP entry and a mobile entry with the same Uri
			// differ. hashCode uses only the Uri, which keeps equal phones in the same hash
			// bucket.
			if (phone.mType == mType && phone.mUri.equals(mUri))
				return true;

			return false;
		}

		@Override
		public int hashCode() {
		    return mUri.hashCode();
		}
		
		/**
		 * Only home, mobile, work and other numbers count as callable; SIP, XMPP and any type not
		 * listed return false.
		 */
		public boolean isCallablePhone() {
			switch (mType) {
		   case TYPE_HOME:
		   case TYPE_MOBILE:
		   case TYPE_OTHER:
		   case TYPE_WORK:
			   return true;
			   
			   default:
			   return false;			   
			}			
		}
	}

	protected List<Phone> mPhones;

	protected String mDisplayName;

	protected long mId;

	protected Object mTag;

	protected int mCurrentPhone = 0;

	protected Contact() {
		// This is only the initial capacity; the list grows past six.
		mPhones = new ArrayList<Phone>(6);
		mDisplayName = "";		
		mId = ID_INVALID;
	}

	public Contact(String number, String displayname) {
		// A single number becomes a TYPE_OTHER entry, which parses as a SipUri and counts as
		// callable.
		Phone phone = new Phone(number, Phone.TYPE_OTHER);
		this.mPhones = new ArrayList<Phone>(6);
		mPhones.add(phone);
		mDisplayName = displayname;
		
		mId = ID_INVALID;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}

	public int getPhonesCount() {
		return mPhones.size();
	}

	/**
	 * Counts entries whose type equals phoneType. For example, two mobiles and one SIP entry give
	 * 2 for TYPE_MOBILE.
	 */
	public int getPhonesCount(int phoneType) {
		int ret = 0;
		for (Phone phone : mPhones) {
			if (phone.getType() == phoneType)
				ret++;
		}

		return ret;
	}

	/**
	 * Returns the live list, so edits by callers change this contact and bypass the duplicate
	 * check in addPhone.
	 */
	public List<Phone> getPhones() {
		return this.mPhones;
	}

	public long getId() {
		return mId;
	}

	public void setTag(Object aTag) {
		mTag = aTag;
	}

	public Object getTag() {
		return mTag;
	}

	/**
	 * No range check here; getCurrentPhone returns null for an out-of-range index.
	 */
	public void setCurrentPhone(int index) {
		mCurrentPhone = index;
	}

	public int getCurrentPhoneInt() {
        return mCurrentPhone;
	}

	
	/**
	 * Selects the first phone whose Uri equals number. For example, phones [sip, mobile] with the
	 * mobile Uri set index 1. With no match the index is left unchanged.
	 */
	public void setCurrentPhone(Uri number) {

		int index = -1;

		for (Phone phone : mPhones) {
			index++;
			if (phone.getUri().equals(number)) {
				mCurrentPhone = index;
				break;
			}
		}
	}

	/**
	 * @return current phone or null
	 */
	public Phone getCurrentPhone() {
		if (mCurrentPhone < 0 || mCurrentPhone >= mPhones.size())
			return null;

		return mPhones.get(mCurrentPhone);
	}

	/** Returns first non sip phone from current idx or null */
	public Phone getCurrentPhoneWithoutSip() {

		// Scans forward from the current index and skips SIP entries. A negative or too-large
		// index ends the loop at once and yields null. For example, current 0 with [sip, mobile]
		// returns the mobile entry.
		for (int i = mCurrentPhone; i >= 0 && i < mPhones.size(); ++i) {
			if (mPhones.get(i).getType() != Phone.TYPE_SIP_URI)
				return mPhones.get(i);
		}

		return null;
	}

	protected void addPhone(String phone, int type) {
		Phone phoneEntry = new Phone(phone, type);
		
		// The duplicate check uses Phone.equals, so the same Uri under a different type is still
		// added.
		synchronized (mPhones) {
			if (!mPhones.contains(phoneEntry))
				mPhones.add(phoneEntry);
		}
		
	}

	public void setSipUri(SipUri inSipUri) {
		// replace an existing SIP entry, else add one at the front
		for (Phone phone : mPhones) {
			// Only the first SIP entry is rewritten, and it keeps its position.
			if (phone.mType == Phone.TYPE_SIP_URI) {
				phone.mUri = inSipUri;
				return;
			}
		}

		mPhones.add(0, new Phone(inSipUri, Phone.TYPE_SIP_URI));
	}

	public SipUri getSipUri() {
		for (Phone phone : mPhones) {
			if (phone.mType == Phone.TYPE_SIP_URI) {
				// The cast holds when the SIP entry's Uri is a SipUri, which is what setSipUri and
				// createUriByType supply.
				return (SipUri) phone.getUri();
			}
		}

		return null;
	}

	public void removeSipUri() {
		Phone phoneToRemove = null;
		// Keeps the last SIP entry found and removes only that one.
		for (Phone phone : mPhones) {
			if (phone.mType == Phone.TYPE_SIP_URI)
				phoneToRemove = phone;
		}

		if (phoneToRemove != null)
			mPhones.remove(phoneToRemove);
	}

	@Override
	public String toString() {
		return String.format("id: %d name: %s", mId, this.getDisplayName());
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Contact))
			return false;

		if(o == this) return true;
		
		// Identity is the id alone; names and phones are ignored. This matches hashCode, which
		// casts the id to an int.
		if (((Contact) o).mId == this.mId)
			return true;
		else
			return false;
		
	}
	
	@Override
	public int hashCode() {
		return (int)mId;
	}
}
