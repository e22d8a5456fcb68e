/*
 * Implements the contacts repository on top of the ContactsContract provider. Single contacts are
 * looked up by lookup key or by id. fillCache builds the whole in-memory ContactsCache in one pass
 * over contacts, then phones, then two kinds of IM data rows, and each later pass attaches entries
 * to contacts already indexed by id. Photos for contacts and for phone entries come from two
 * AsyncBitmapCache instances, each fed by an avatar-file source and a provider-photo source.
 * notifyContactsChanged empties both photo caches before the parent's change handling runs.
 */
package unique.packagename.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.LogFacade;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.sip.SipContactsSynchronizationManager;
import unique.packagename.util.AsyncBitmapCache;
import unique.packagename.util.BitmapCallbacks;
import unique.packagename.util.DeviceInfo;
import unique.packagename.util.FileUtils;
import unique.packagename.util.StringUtils;

public class NewContactsRepository extends ContactsRepository {

	/**
	 * Photo cache for whole contacts, fed by the avatar file and provider photo sources set up in
	 * the constructor.
	 */
	private final AsyncBitmapCache<Contact> contactImageLoader;

	/**
	 * Photo cache keyed by single phone entries, with its own sources, so phone photos and contact
	 * photos are held apart.
	 */
	private final AsyncBitmapCache<Contact.Phone> phoneImageLoader;

	/**
	 * Resolves the contact's app number from its phone list through queryVippieNumber, then reads
	 * the avatar file AvatarManager keeps for that number. A contact with no phone list yields
	 * null without any number lookup.
	 */
	private static class FileAvatarSource implements AsyncBitmapCache.BitmapSource<Contact> {

		@Override
		public Bitmap loadBitmap(Contact contact) {
			AvatarManager avatarManager = VippieApplication.getSipManager().getAvatarManager();
			final List<Contact.Phone> phones = contact.getPhones();
			if (phones == null) {
				return null;
			}
			final String number = VippieApplication.getSipManager().getSipContactsSynchronizationManager()
					.queryVippieNumber(phones);

			String filePath = avatarManager.getAvatarPath(number);

			// A path equal to the text "null" means there is no avatar file; a missing file is
			// logged and also yields null.
			if (!"null".equals(filePath)) {
				try {
					BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(filePath));
					return FileUtils.decodeAndClose(inputStream);
				} catch (FileNotFoundException e) {
					LogFacade.error("MessagesThreadsListAdapter: error reading file from path: " + filePath, e);
				}
			}
			return null;
		}

		@Override
		public boolean shouldCache() {
			return true;
		}

	}

	/**
	 * Opens the photo the contacts provider stores for the contact's id and decodes it through
	 * FileUtils.decodeAndClose.
	 */
	private static class ContactPhotoSource implements AsyncBitmapCache.BitmapSource<Contact> {

		@Override
		public Bitmap loadBitmap(Contact contact) {
			final long id = contact.getId();

			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
			InputStream photoInputStream = ContactsContract.Contacts.openContactPhotoInputStream(
					VippieApplication.getAppContentResolver(), contactUri);
			return FileUtils.decodeAndClose(photoInputStream);
		}

		@Override
		public boolean shouldCache() {
			return true;
		}

	}

	/**
	 * Turns the phone's URI string into a normalized number with prepareNumber, then into an app
	 * login with getVippieNumber. Only a phone with a known login reaches the avatar file.
	 */
	private static class PhoneFileSource implements AsyncBitmapCache.BitmapSource<Contact.Phone> {

		@Override
		public Bitmap loadBitmap(Contact.Phone phone) {
			LogFacade.debug(String.format("AvatarManagerImageLoader load for phone: %s", phone.getUri()));
			AvatarManager avatarManager = VippieApplication.getSipManager().getAvatarManager();
			final String number = SipContactsSynchronizationManager.prepareNumber(phone.getUri().getUriString());
			final String login = VippieApplication.getSipManager().getSipContactsSynchronizationManager().getVippieNumber(number);
			LogFacade.debug(String.format("AvatarManagerImageLoader login:%s for normalized phone:%s", login, number));
			if (login == null) {
				return null;
			}

			final String filePath = avatarManager.getAvatarPath(login);

			LogFacade.debug(String.format("AvatarManagerImageLoader load login:%s file:%s phone:%s", login, filePath, phone));

			if (!"null".equals(filePath)) {
				try {
					BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(filePath));
					return FileUtils.decodeAndClose(inputStream);
				} catch (FileNotFoundException e) {
					LogFacade.error("MessagesThreadsListAdapter: error reading file from path: " + filePath, e);
				}
			}
			return null;
		}

		@Override
		public boolean shouldCache() {
			// This is the only source in this class that reports its bitmaps should not be cached.
			return false;
		}

	}

	/**
	 * Finds the device contact for the user part of the phone URI through getContactByNumber and
	 * returns that contact's provider photo, or null when no contact matches.
	 */
	private static class UserPhotoSource implements AsyncBitmapCache.BitmapSource<Contact.Phone> {

		@Override
		public Bitmap loadBitmap(Contact.Phone phone) {
			final String number = phone.getUri().getUser();
			final Contact contact = VippieApplication.getContactsProvider().getContactByNumber(number, true);
			if (contact == null) {
				return null;
			}

			final long id = contact.getId();
			final Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
			InputStream photoInputStream = ContactsContract.Contacts.openContactPhotoInputStream(
					VippieApplication.getAppContentResolver(), contactUri);
			return FileUtils.decodeAndClose(photoInputStream);
		}

		@Override
		public boolean shouldCache() {
			return true;
		}

	}

	NewContactsRepository() {
		LogFacade.debug("NewContactsRepository instance");
		// Each loader gets its sources in the same order: the app's avatar file first, then the
		// provider photo.
		final AsyncBitmapCache.BitmapSource<Contact> ciSources[] = new AsyncBitmapCache.BitmapSource[] {
				new FileAvatarSource(), new ContactPhotoSource() };
		contactImageLoader = new AsyncBitmapCache<Contact>(ciSources);

		final AsyncBitmapCache.BitmapSource<Contact.Phone> piSources[] = new AsyncBitmapCache.BitmapSource[] {
				new PhoneFileSource(), new UserPhotoSource() };
		phoneImageLoader = new AsyncBitmapCache<Contact.Phone>(piSources);
	}

	@Override
	public Uri getContentUri() {
		return ContactsContract.Contacts.CONTENT_URI;
	}

	/**
	 * Returns the _ID the lookup key resolves to, or -1 when the provider returns no row; -1 is
	 * the value loadContactPhoto treats as no contact.
	 */
	@Override
	protected long lookupContactId(String key) {
		final Uri lookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, key);
		final Cursor cr = resolver.query(lookupUri, new String[] { Contacts._ID }, null, null, null);
		long result = -1;
		if (cr.moveToFirst()) {
			result = cr.getLong(0);
		}
		cr.close();
		return result;
	}

	/**
	 * Reverse of lookupContactId: returns the contact's LOOKUP_KEY, or null when no contact has
	 * this id.
	 */
	@Override
	protected String keyForId(long id) {
		final Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
		final Cursor cr = resolver.query(contactUri, new String[] { Contacts.LOOKUP_KEY }, null, null, null);
		String key = null;
		if (cr.moveToFirst()) {
			key = cr.getString(0);

		}
		cr.close();
		return key;
	}

	/**
	 * Fills or creates a contact from its provider row. When no row exists, the passed result
	 * comes back unchanged, null included. A new ContactDetails is made only when a row exists and
	 * none was passed. Phones are queried only when HAS_PHONE_NUMBER is nonzero.
	 */
	@Override
	protected Contact fetchContact(long id, Contact result) {
		final Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
		final Cursor cr = resolver.query(contactUri, new String[] { Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER }, null,
				null, null);
		if (cr.moveToFirst()) {
			if (result == null) {
				result = new ContactDetails();
				((ContactDetails) result).setId(id);
			}
			((ContactDetails) result).setDisplayName(cr.getString(0));
			if (cr.getInt(1) != 0) {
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
		// An id of -1, as lookupContactId returns on a miss, has no provider row, so no load is
		// started.
		return contact.getId() == -1 ? null : contactImageLoader.getBitmap(contact, callback);
	}

	@Override
	public Bitmap loadPhonePhoto(Contact.Phone phone, BitmapCallbacks.OnBitmapLoadedListener<Contact.Phone> callback) {
		if (phone == null) {
			return null;
		}
		return phoneImageLoader.getBitmap(phone, callback);
	}

	@Override
	public String findKeyBySip(String number) {
		// The number is URI-encoded before it is appended to the phone lookup filter URI. The
		// first matching row's LOOKUP_KEY is returned, or null when nothing matches or the cursor
		// is null.
		final Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		final Cursor cr = resolver.query(lookupUri, new String[] { Contacts.LOOKUP_KEY }, null, null, null);
		String key = null;
		if (cr != null) {
			if (cr.moveToFirst()) {
				key = cr.getString(0);
			}
			cr.close();
		}
		return key;
	}

	/**
	 * Adds every phone row of the contact to result in ascending provider type order; result must
	 * be a ContactDetails, since it is cast without a check.
	 */
	protected void loadPhones(long id, Contact result) {
		final ContentResolver cr = VippieApplication.getAppContentResolver();
		final Cursor cursor = cr.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER, Phone.TYPE }, Phone.CONTACT_ID
				+ " = " + id, null, Phone.TYPE);
		while (cursor.moveToNext()) {
			ContactDetails.addPhone((ContactDetails) result, cursor.getString(0), mapPhoneType(cursor.getInt(1)));
		}
		cursor.close();
	}

	// Maps provider phone types to the app's phone type codes
	private int mapPhoneType(int type) {
		switch (type) {
		case Phone.TYPE_HOME:
			return Contact.Phone.TYPE_HOME;
		case Phone.TYPE_MOBILE:
			return Contact.Phone.TYPE_MOBILE;
		case Phone.TYPE_WORK:
			return Contact.Phone.TYPE_WORK;
		}
		// Any other provider type, such as a work fax number, becomes TYPE_OTHER.
		return Contact.Phone.TYPE_OTHER;
	}

	@Override
	protected void fillCache(ContactsCache newCache) {
		// Contacts are read in case-insensitive, locale-collated name order, so newCache.contacts
		// comes out sorted by display name; both maps are sized at twice the row count.
		Cursor cr = resolver.query(Contacts.CONTENT_URI, new String[] { Contacts._ID, Contacts.DISPLAY_NAME,
				Contacts.LOOKUP_KEY }, null, null, "UPPER(" + Contacts.DISPLAY_NAME + ") COLLATE LOCALIZED ASC");
		int i = 0;
		Contact contact;
		newCache.byId = new HashMap<Long, Contact>(cr.getCount() * 2);
		newCache.byKey = new HashMap<String, Contact>(cr.getCount() * 2);
		newCache.contacts = new Contact[cr.getCount()];
		while (cr.moveToNext()) {
			contact = new ContactDetails();
			((ContactDetails) contact).setId(cr.getLong(0));
			((ContactDetails) contact).setDisplayName(cr.getString(1));

			String key = cr.getString(2);

			// Every row is kept, even one with a null name, so the array is filled to exactly the
			// cursor's count.
			newCache.contacts[i++] = contact;
			newCache.byKey.put(key, contact);
			newCache.byId.put(contact.getId(), contact);
		}
		cr.close();
		// Phone rows are sorted by contact id, so consecutive rows of one contact reuse contact2
		// and byId is read only when the id changes; for example, ids 7, 7, 9 need two map
		// lookups. Rows whose contact id is not in byId are skipped, and so are empty numbers.
		cr = resolver.query(Phone.CONTENT_URI, new String[] { Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE }, null, null,
				Phone.CONTACT_ID + ", " + Phone.TYPE);
		long id;
		Contact contact2 = null;
		while (cr.moveToNext()) {
			id = cr.getLong(0);
			if (contact2 == null || contact2.getId() != id) {
				contact2 = newCache.byId.get(id);
			}
			if (contact2 != null) {
				final int type = cr.getInt(2);
				final String phone = cr.getString(1);
				final int mappedType = mapPhoneType(type);

				if (!StringUtils.isEmpty(phone)) {
					ContactDetails.addPhone((ContactDetails) contact2, phone, mappedType);
				}
			}
		}
		cr.close();
		// Both IM passes need byId already filled, so they run after the contact pass: Jabber
		// accounts first, then rows tagged with the app's own custom protocol.
		loadImAccounts(newCache);

		loadAllContacts(newCache);
	}

	/**
	 * Adds each IM data row whose custom protocol equals DeviceInfo.appName as a TYPE_VIPPIE_ID
	 * entry and records its lookup key in keyByNumber under the row's handle. A later row with the
	 * same handle replaces the earlier key.
	 */
	private void loadAllContacts(ContactsCache newCache) {
		String where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL
				+ " = ?";
		String[] whereParameters = new String[] { ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, DeviceInfo.appName };
		Cursor cr = null;
		try {
			cr = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Im.CONTACT_ID,
					ContactsContract.CommonDataKinds.Im.DATA, ContactsContract.CommonDataKinds.Im.LOOKUP_KEY }, where,
					whereParameters, ContactsContract.CommonDataKinds.Im.CONTACT_ID);
			Contact contact2 = null;
			long id;
			String number;
			String key;
			newCache.keyByNumber = new HashMap<String, String>(cr.getCount());
			while (cr.moveToNext()) {
				id = cr.getLong(0);
				if (contact2 == null || contact2.getId() != id) {
					contact2 = newCache.byId.get(id);
				}
				if (contact2 != null) {
					number = cr.getString(1);
					ContactDetails.addPhone((ContactDetails) contact2, number, Contact.Phone.TYPE_VIPPIE_ID);
					key = cr.getString(2);
					newCache.keyByNumber.put(number, key);
				}
			}

		} catch (Exception e) {
			// Any failure is logged and ends the pass; entries already added stay, and the cursor
			// is closed in finally.
			LogFacade.error(e);
		} finally {
			if (cr != null)
				cr.close();
		}

	}

	/**
	 * Adds every Jabber IM row of a cached contact as a phone entry typed through mapImType, which
	 * yields TYPE_XMPP for these rows.
	 */
	private void loadImAccounts(ContactsCache newCache) {
		final String where = ContactsContract.Data.MIMETYPE + " = ?" + " AND "
				+ ContactsContract.CommonDataKinds.Im.PROTOCOL + " = ?";
		final String[] whereParameters = new String[] { ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
				String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER) };
		Cursor cr = null;
		try {
			cr = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Im.CONTACT_ID,
					ContactsContract.CommonDataKinds.Im.DATA, ContactsContract.CommonDataKinds.Im.PROTOCOL }, where,
					whereParameters,
					ContactsContract.CommonDataKinds.Im.CONTACT_ID + ", " + ContactsContract.CommonDataKinds.Im.PROTOCOL);
			long id;
			Contact contact2 = null;
			String number;
			int type;
			while (cr.moveToNext()) {
				id = cr.getLong(0);
				if (contact2 == null || contact2.getId() != id) {
					contact2 = newCache.byId.get(id);
				}
				if (contact2 != null) {
					number = cr.getString(1);
					type = cr.getInt(2);
					ContactDetails.addPhone((ContactDetails) contact2, number, mapImType(type));
				}
			}

		} catch (Exception e) {
			LogFacade.error(e);
		} finally {
			if (cr != null)
				cr.close();
		}

	}

	/**
	 * Only the Jabber protocol has an app type; every other protocol maps to TYPE_OTHER.
	 */
	private int mapImType(int type) {
		switch (type) {
		case ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER:
			return Contact.Phone.TYPE_XMPP;
		}

		return Contact.Phone.TYPE_OTHER;
	}

	@Override
	public long getMyContactId() {
		final ContentResolver cr = this.resolver;
		final Uri contactUri = getContentUri();

		// Returns the _ID of the last row of an unfiltered, unsorted contacts query, or -1 when
		// the provider has no contacts.
		Cursor cur = cr.query(contactUri, new String[] { Contacts._ID }, null, null, null);
		long result = cur.moveToLast() ? cur.getLong(0) : -1;
		cur.close();
		return result;
	}

	@Override
	public boolean deleteContact(Contact contact) {

		// Deletes all raw contacts of the contact in one batch. A result of true means the batch
		// applied without a RemoteException or OperationApplicationException, not that any row was
		// removed.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		String where = ContactsContract.Data.CONTACT_ID + "=?";
		String[] params = new String[] { String.valueOf(contact.getId()) };
		ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI).withSelection(where,
				params).build());
		try {
			resolver.applyBatch(ContactsContract.AUTHORITY, ops);
			return true;
		} catch (RemoteException e) {
			LogFacade.warning("Error while deleting", e);
			return false;
		} catch (OperationApplicationException e) {
			LogFacade.warning("Error while deleting", e);
			return false;
		}
	}

	@Override
	public String normalizeNumber(String sip) {
		// Maps an app key to the matching Intents.Insert extra name; for example,
		// "intent_insert_phone" yields Insert.PHONE. Any other value, null included, throws
		// IllegalArgumentException.
		if ("intent_insert_name".equals(sip))
			return ContactsContract.Intents.Insert.NAME;
		else if ("intent_insert_email".equals(sip))
			return ContactsContract.Intents.Insert.EMAIL;
		else if ("intent_insert_phone".equals(sip))
			return ContactsContract.Intents.Insert.PHONE;
		else if ("intent_insert_im_protocol".equals(sip))
			return ContactsContract.Intents.Insert.IM_PROTOCOL;
		else if ("intent_insert_im_handle".equals(sip))
			return ContactsContract.Intents.Insert.IM_HANDLE;

		throw new IllegalArgumentException();
	}

	@Override
	protected void notifyContactsChanged() {
		// The contact and phone photo caches are cleared before the parent's notification runs.
		contactImageLoader.clearCache();
		phoneImageLoader.clearCache();
		super.notifyContactsChanged();
	}

	@Override
	public boolean isKnownNumber(String number) {
		// Returns the result of removeFromCache on the contact photo loader for this number.
		return contactImageLoader.removeFromCache(number);
	}
}
