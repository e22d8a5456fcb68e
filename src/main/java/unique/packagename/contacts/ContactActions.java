/*
 * Contract for a contact list host: row selection and menu callbacks, plus photo, position and
 * selectability lookups for a contact.
 */
package unique.packagename.contacts;

import android.graphics.Bitmap;

import com.jalvatra.contacts.Contact;

public interface ContactActions extends ContactSelectListener, ContactMenuListener {

	Bitmap getContactPhoto(Contact contact);

	int getContactPosition(Contact contact);

	boolean isContactSelectable(Contact contact);
}
