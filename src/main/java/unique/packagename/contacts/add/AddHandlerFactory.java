/*
 * Chooses the add flow: contacts with an XMPP phone get VippieIdAddHandler, and all others get
 * PhoneBookAddHandler.
 */
package unique.packagename.contacts.add;

import unique.packagename.contacts.ContactDetails;

public class AddHandlerFactory {
	public static AddHandler create(final ContactDetails contactDetails) {
		if (contactDetails.hasXmppPhone()) {
			return new VippieIdAddHandler(contactDetails);
		}
		return new PhoneBookAddHandler(contactDetails);
	}
}
