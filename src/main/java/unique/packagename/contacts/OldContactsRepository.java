/*
 * Implements the contacts repository on the legacy android.provider.Contacts tables, where a
 * contact's key is its People row id written in decimal. fillCache reads named People rows into
 * the cache, attaches phone rows by person id, and finally adds contact-method rows matching an
 * AUX_DATA pattern as XMPP entries; each step after the first needs byId filled. Photos for phone
 * entries are not supported, and isKnownNumber returns false for every number.
 */
package unique.packagename.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.Intents;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.LogFacade;

import java.util.HashMap;

import unique.packagename.VippieApplication;
import unique.packagename.util.AsyncBitmapCache;
import unique.packagename.util.BitmapCallbacks;

public class OldContactsRepository extends ContactsRepository {

	/**
	 * Built with an empty source array; it is still cleared in notifyContactsChanged.
	 */
	private final AsyncBitmapCache<Contact> contactImageLoader = new AsyncBitmapCache<Contact>(
			new AsyncBitmapCache.BitmapSource[0]);

	OldContactsRepository() {
		LogFacade.debug("OldContactsRepository instance");
	}

	@Override
	public Uri getContentUri() {
		return People.CONTENT_URI;
	}

	@Override
	protected long lookupContactId(String key) {
		// The key is the decimal id, so "42" gives 42; a key that is not a number throws
		// NumberFormatException.
		return Long.valueOf(key);
	}

	@Override
	protected String keyForId(long id) {
		return String.valueOf(id);
	}

	/**
	 * A People row with a null name is treated like a missing row: result is returned as passed,
	 * null included, and no phones are read.
	 */
	@Override
	protected Contact fetchContact(long id, Contact result) {
		final Uri contactUri = ContentUris.withAppendedId(People.CONTENT_URI, id);
		final Cursor cr = resolver.query(contactUri, new String[] { People.NAME }, null, null, null);
		if (cr.moveToFirst()) {
			String name = cr.getString(0);
			if (name != null) {
				if (result == null) {
					result = new ContactDetails();
					((ContactDetails) result).setId(id);
				}
				((ContactDetails) result).setDisplayName(name);

				loadPhones(id, result);
			}
		}
		cr.close();
		return result;
	}

	@Override
	public Bitmap loadContactPhoto(Contact contact, BitmapCallbacks.OnBitmapLoadedListener<Contact> callback) {
		if (contact == null) {
			return null;
		}
		return contact.getId() == -1 ? null : contactImageLoader.getBitmap(contact, callback);
	}

	@Override
	public Bitmap loadPhonePhoto(Contact.Phone phone, BitmapCallbacks.OnBitmapLoadedListener<Contact.Phone> callback) {
		// Every call logs a warning and returns null; the callback is not used.
		LogFacade.warning("ContactsRepository loading photo for phone not supported");
		return null;
	}

	@Override
	protected String findKeyBySip(String number) {
		final Uri lookupUri = Uri.withAppendedPath(Phones.CONTENT_FILTER_URL, Uri.encode(number));
		final Cursor cr = resolver.query(lookupUri, new String[] { Phones.PERSON_ID }, null, null, null);
		String key = null;
		if (cr.moveToFirst()) {
			// The key is the PERSON_ID of the first matching Phones row, in decimal, or null if nothing
			// matches.
			key = String.valueOf(cr.getLong(0));
		}
		cr.close();
		return key;
	}

	@Override
	protected void fillCache(ContactsCache newCache) {
		// People rows come in ascending name order, and rows with a null name are skipped, so i
		// can end below the cursor count.
		Cursor cr = resolver.query(People.CONTENT_URI, new String[] { People._ID, People.NAME }, null, null,
				People.NAME + " asc");
		long id;
		String name;
		int i = 0;
		Contact contact;
		newCache.byId = new HashMap<Long, Contact>(cr.getCount());
		Contact[] contacts = new Contact[cr.getCount()];
		while (cr.moveToNext()) {
			id = cr.getLong(0);
			name = cr.getString(1);
			if (name != null) {
				contact = new ContactDetails();
				((ContactDetails) contact).setId(id);
				((ContactDetails) contact).setDisplayName(name);
				contacts[i++] = contact;
				newCache.byId.put(contact.getId(), contact);
			}
		}

		// When rows were skipped, the array is trimmed to the filled length; for example, 5 rows
		// with one null name give a 4-element contacts array.
		if (i == cr.getCount()) {
			newCache.contacts = contacts;
		} else {
			newCache.contacts = new Contact[i];
			System.arraycopy(contacts, 0, newCache.contacts, 0, i);
		}

		cr.close();
		// Phone rows are sorted by person id, so contact2 is looked up again only when the id
		// changes. Rows for people skipped above find nothing in byId and are dropped.
		cr = resolver.query(Phones.CONTENT_URI, new String[] { Phones.PERSON_ID, Phones.NUMBER, Phones.TYPE }, null,
				null, Phones.PERSON_ID);
		Contact contact2 = null;

		while (cr.moveToNext()) {
			id = cr.getLong(0);
			if (contact2 == null || contact2.getId() != id) {
				contact2 = newCache.byId.get(id);
			}
			if (contact2 != null) {
				ContactDetails.addPhone((ContactDetails) contact2, cr.getString(1), mapPhoneType(cr.getInt(2)));
			}
		}
		cr.close();

		loadAllContacts(newCache);
	}

	/**
	 * Adds each contact-method row whose AUX_DATA matches the LIKE pattern as an XMPP entry of its
	 * person. The query has no sort order, so a person whose rows are not adjacent is simply
	 * looked up again.
	 */
	private void loadAllContacts(ContactsCache newCache) {

		String where = ContactMethods.AUX_DATA + " LIKE ?";
		String[] whereParameters = new String[] { "%pre:7%" };
		Cursor cr = null;
		try {
			cr = resolver.query(ContactMethods.CONTENT_URI, new String[] { ContactMethods.PERSON_ID,
					ContactMethods.DATA }, where, whereParameters, null);
			Contact contact2 = null;

			while (cr.moveToNext()) {
				final long id = cr.getLong(cr.getColumnIndex(ContactMethods.PERSON_ID));

				if (contact2 == null || contact2.getId() != id) {
					contact2 = newCache.byId.get(id);
				}

				if (contact2 != null) {
					String displayNumber = cr.getString(cr.getColumnIndex(ContactMethods.DATA));
					ContactDetails.addPhone((ContactDetails) contact2, displayNumber,
							mapImType(ContactMethods.PROTOCOL_JABBER));
				}

			}

		} catch (Exception e) {
			// A failure is logged and ends the pass; entries already added remain.
			LogFacade.error(e);
		} finally {
			if (cr != null)
				cr.close();
		}

	}

	private int mapImType(int protocol) {
		switch (protocol) {
		case ContactMethods.PROTOCOL_JABBER:
			return Contact.Phone.TYPE_XMPP;
		}

		return Contact.Phone.TYPE_OTHER;
	}

	@Override
	public long getMyContactId() {
		final ContentResolver cr = this.resolver;

		final Uri contactUri = getContentUri();

		// Returns the _ID of the last row of an unsorted People query, or -1 when the table is
		// empty.
		Cursor cur = cr.query(contactUri, new String[] { People._ID }, null, null, null);
		long result = cur.moveToLast() ? cur.getLong(0) : -1;
		cur.close();
		return result;
	}

	@Override
	public boolean deleteContact(Contact contact) {
		final String where = "_id=?";
		final String[] params = new String[] { String.valueOf(contact.getId()) };
		// Returns true only when the delete removed at least one People row with this id.
		int result = resolver.delete(People.CONTENT_URI, where, params);
		LogFacade.verbose(String.format("Contact %s removed: %b", contact.getDisplayName(), result > 0));
		return result > 0 ? true : false;
	}

	/**
	 * Adds the person's phone rows to result in ascending type order; the id is concatenated into
	 * the selection as a number.
	 */
	private void loadPhones(long id, Contact result) {
		final ContentResolver cr = VippieApplication.getAppContentResolver();
		final Cursor cursor = cr.query(Phones.CONTENT_URI, new String[] { Phones.NUMBER, Phones.TYPE }, Phones.PERSON_ID
				+ " = " + id, null, Phones.TYPE);
		while (cursor.moveToNext()) {
			ContactDetails.addPhone((ContactDetails) result, cursor.getString(0), mapPhoneType(cursor.getInt(1)));
		}
		cursor.close();
	}

	// Maps provider phone types to the app's phone type codes
	private int mapPhoneType(int type) {
		switch (type) {
		case Phones.TYPE_HOME:
			return Contact.Phone.TYPE_HOME;
		case Phones.TYPE_MOBILE:
			return Contact.Phone.TYPE_MOBILE;
		case Phones.TYPE_WORK:
			return Contact.Phone.TYPE_WORK;
		}
		// Types other than home, mobile and work become TYPE_OTHER.
		return Contact.Phone.TYPE_OTHER;
	}

	@Override
	public String normalizeNumber(String sip) {
		// There is no email key here: "intent_insert_email", like any unknown or null value,
		// throws IllegalArgumentException.
		if ("intent_insert_im_protocol".equals(sip))
			return Intents.Insert.IM_PROTOCOL;
		else if ("intent_insert_im_handle".equals(sip))
			return Intents.Insert.IM_HANDLE;
		else if ("intent_insert_phone".equals(sip))
			return Intents.Insert.PHONE;
		else if ("intent_insert_name".equals(sip))
			return Intents.Insert.NAME;
		throw new IllegalArgumentException();
	}

	@Override
	protected void notifyContactsChanged() {
		contactImageLoader.clearCache();
		super.notifyContactsChanged();
	}

	@Override
	public boolean isKnownNumber(String number) {
		// No number is treated as known, whatever is passed.
		return false;
	}

}
