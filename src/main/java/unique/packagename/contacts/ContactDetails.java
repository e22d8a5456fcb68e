/*
 * Extends Contact with setters for id and display name and with lookups over its phone list; a
 * null display name is ignored and the existing one kept.
 */
package unique.packagename.contacts;

import com.jalvatra.contacts.Contact;

public class ContactDetails extends Contact {

	public void setId(long id) {
		mId = id;
	}

	public void setDisplayName(String displayName) {
		if( displayName != null )
		{
			mDisplayName = displayName;
		}
	}

	public static void addPhone(ContactDetails contact, String phoneNo, int phoneNoType) {
		contact.addPhone(phoneNo, phoneNoType);
	}
	
	public boolean hasXmppPhone() {
		
		for( Phone p: mPhones )
		{
			if( p.getType() == Phone.TYPE_VIPPIE_ID  )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the URI of the first phone of type TYPE_VIPPIE_ID, the same test hasXmppPhone uses,
	 * or an empty string when there is none.
	 */
	public String getXmppUri() {
		for( Phone p: mPhones )
		{
			if( p.getType() == Phone.TYPE_VIPPIE_ID  )
			{
				return p.getUri().getUriString();
			}
		}
		return "";
	}
	
}
