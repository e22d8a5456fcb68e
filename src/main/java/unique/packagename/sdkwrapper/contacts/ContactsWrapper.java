/*
 * Adapts two sources to IContactsWrapper. The SIP contacts synchronization manager, reached
 * through the application's SIP manager, answers number checks and lookups and reports sync
 * events. The ContactsRepository singleton serves contact fetches, photos, intents and change
 * events. Both kinds of listener follow one pattern: the caller's listener is wrapped in the
 * source's own listener type, the pair goes into a map, and removal looks the wrapper up so the
 * source receives the exact object it registered. Both sources are looked up on each call, and no
 * state is held here beyond the two maps.
 */
package unique.packagename.sdkwrapper.contacts;

import android.content.Intent;
import android.graphics.Bitmap;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsProvider;

import java.util.HashMap;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsRepository;
import unique.packagename.sdkwrapper.contacts.callbacks.IImageRepositoryCallback;
import unique.packagename.sip.SipContactsSyncListener;

/**
 * Wrapper for a Contacts jobs
 * 
 */

public class ContactsWrapper implements IContactsWrapper {
	/**
	 * Maps each caller sync listener to the SipContactsSyncListener registered for it. A repeated
	 * add replaces the entry, so only the newest wrapper is found on removal.
	 */
	private HashMap<IOnSyncContactsListener, SipContactsSyncListener> syncListeners = new HashMap<IOnSyncContactsListener, SipContactsSyncListener>();
	/**
	 * Maps each caller change listener to its ContactsProvider listener, with the same
	 * replace-on-repeat behaviour.
	 */
	private HashMap<IOnContactsChangeListener, ContactsProvider.ContactsListener> changeListeners = new HashMap<IOnContactsChangeListener, ContactsProvider.ContactsListener>();

	@Override
	public void checkForChanges() {
		// Returns nothing, because the check is only scheduled on the synchronization manager
		// rather than done here.
		VippieApplication.getSipManager().getSipContactsSynchronizationManager()
				.scheduleCheck();
	}

	@Override
	public String containsVippieNumber(List<Contact.Phone> phones) {
		return VippieApplication.getSipManager().getSipContactsSynchronizationManager()
				.findCachedNumber(phones);

	}

	@Override
	public List<String> containsVippieNumbersCached(List<Contact.Phone> phones) {
		// The plural form returns every cached match as strings, unlike containsVippieNumber's
		// single result.
		return VippieApplication.getSipManager().getSipContactsSynchronizationManager()
				.findCachedNumbers(phones);
	}

	@Override
	public boolean verifyNumber(String number) {
		return VippieApplication.getSipManager()
				.getSipContactsSynchronizationManager()
				.isValidNumber(number);
	}

	@Override
	public String getNumberForVippie(String number) {
		return VippieApplication.getSipManager().getSipContactsSynchronizationManager()
				.getPhoneNumber(number);
	}

	@Override
	public String getVippieLoginForNumber(String number) {

		return VippieApplication.getSipManager().getSipContactsSynchronizationManager()
				.getVippieNumber(number);
	}

	@Override
	public List<Contact.Phone> getVippiePhones(List<Contact.Phone> phones) {
		// Returns the subset chosen by filterVippiePhones as Contact.Phone objects, whereas
		// containsVippieNumbersCached returns strings.
		return VippieApplication.getSipManager().getSipContactsSynchronizationManager()
				.filterVippiePhones(phones);
	}

	@Override
	public boolean hasVippieNumber(List<Contact.Phone> phones) {
		return VippieApplication.getSipManager().getSipContactsSynchronizationManager()
				.hasCachedPhone(phones);
	}

	@Override
	public boolean isVippieId(String id) {
		// A Vippie id is judged by isAlphaAddress, not by the number checks.
		return VippieApplication.getSipManager()
				.getSipContactsSynchronizationManager()
				.isAlphaAddress(id);
	}

	@Override
	public boolean isVippieNumber(String number) {

		return VippieApplication.getSipManager().getSipContactsSynchronizationManager()
				.isVippieNumber(number);
	}

	@Override
	public String prepareNumber(String number) {
		return VippieApplication.getSipManager()
				.getSipContactsSynchronizationManager()
				.prepareNumber(number);
	}

	@Override
	public void addContactsSyncListener(final IOnSyncContactsListener listener) {

		SipContactsSyncListener syncListener = new SipContactsSyncListener() {

			@Override
			public void onSynchronizedContactsChanged(String phoneNumber) {
				listener.onSynchronizedContactsChanged(phoneNumber);
			}

			@Override
			public void onSipContactsSyncInited() {
				listener.onSipContactsSyncInited();
			}
		};
		syncListeners.put(listener, syncListener);
		VippieApplication.getSipManager().getSipContactsSynchronizationManager()
				.addListener(syncListener);
	}

	@Override
	public void removeContactsSyncListener(IOnSyncContactsListener listener) {
		SipContactsSyncListener l = syncListeners.get(listener);
		// Null means the listener was never added or was already removed, so nothing is
		// unregistered.
		if (l != null) {
			VippieApplication.getSipManager().getSipContactsSynchronizationManager()
					.removeListener(l);
			syncListeners.remove(listener);
		}
	}

	@Override
	public Contact[] fetch() {
		return ContactsRepository.getInstance().getAllContacts();
	}

	@Override
	public Contact fetch(long id, boolean useCache) {
		// useCache is passed to the repository unchanged, and the repository decides how a cached
		// copy is chosen.
		return ContactsRepository.getInstance().getContactById(id, useCache);
	}

	@Override
	public Contact fetch(String number, boolean useCache) {

		return ContactsRepository.getInstance().getContactByNumber(number,
				useCache);
	}

	@Override
	public Bitmap getContactPhoto(Contact contact,
			IImageRepositoryCallback<Contact> callback) {
		return ContactsRepository.getInstance().loadContactPhoto(contact, callback);
	}

	@Override
	public Bitmap getContactPhoto(Contact.Phone defaultPhone,
			IImageRepositoryCallback<Contact.Phone> callback) {
		return ContactsRepository.getInstance().loadPhonePhoto(defaultPhone,
				callback);
	}

	@Override
	public Intent requestAddNew() {
		// This and the other three request methods only build Intents, and starting them is left
		// to the caller.
		return ContactsRepository.getInstance().createAddContactIntent();
	}

	@Override
	public Intent requestEdit(Contact contact) {
		return ContactsRepository.getInstance().createContactIntent(contact);
	}

	@Override
	public Intent requestPick() {
		return ContactsRepository.getInstance().createPickContactIntent();
	}

	@Override
	public Intent requestView(Contact contact) {
		return ContactsRepository.getInstance().getViewIntent(contact);
	}

	@Override
	public void addContactsChangeListener(final IOnContactsChangeListener listener) {
		ContactsProvider.ContactsListener contactsListener = new ContactsProvider.ContactsListener() {

			@Override
			public void onContacsChanged() {
				listener.onContacsChanged();
			}
		};
		changeListeners.put(listener, contactsListener);
		// The repository holds the wrapper, not the caller's listener, which is why removal has to
		// go through the map.
		ContactsRepository.getInstance().addListener(contactsListener);
	}

	@Override
	public void removeContactsChangeListener(IOnContactsChangeListener listener) {
		ContactsProvider.ContactsListener l = changeListeners.get(listener);
		if (l != null) {
			ContactsRepository.getInstance().removeListener(l);
			changeListeners.remove(listener);
		}

	}
}
