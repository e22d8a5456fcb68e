package unique.packagename.sdkwrapper.contacts;

import android.content.Intent;
import android.graphics.Bitmap;

import com.jalvatra.contacts.Contact;

import java.util.List;

import unique.packagename.sdkwrapper.contacts.callbacks.IImageRepositoryCallback;

/**
 * Wrapper for a contacts jobs
 * 
 */
public interface IContactsWrapper {
	/**
	 * Check for changes in Vippie Contacts
	 */
	public abstract void checkForChanges();

	/**
	 * Check if phone contains vippie number
	 * 
	 * @return contained phone number or null
	 */
	public abstract String containsVippieNumber(List<Contact.Phone> phoneNumber);

	/**
	 * Gets locally cached Vippie numbers
	 * 
	 * @param phoneNumbers
	 * @return
	 */
	public abstract List<String> containsVippieNumbersCached(
			List<Contact.Phone> phoneNumbers);

	/**
	 * Check if number is correct
	 * 
	 * @param number
	 * @return
	 */
	public abstract boolean verifyNumber(String number);

	/**
	 * Gets the mobile number for Vippie
	 * 
	 * @param number
	 * @return
	 */
	public abstract String getNumberForVippie(String number);

	/**
	 * Gets Vippie ID number for number
	 * 
	 * @param number
	 * @return
	 */
	public abstract String getVippieLoginForNumber(String number);

	/**
	 * Gets all Vippie phones from list
	 * 
	 * @param phoneNumbers
	 * @return
	 */
	public abstract List<Contact.Phone> getVippiePhones(List<Contact.Phone> phoneNumbers);

	/**
	 * Checks whether has contact with corresponding vippie number
	 * 
	 * @param phoneNumbers
	 * @return
	 */
	public abstract boolean hasVippieNumber(List<Contact.Phone> phoneNumbers);

	/**
	 * Checks if is correct Vippie id
	 * 
	 * @param number
	 * @return
	 */
	public abstract boolean isVippieId(String number);

	/**
	 * Checks if is correct Vippie number
	 * 
	 * @param number
	 * @return
	 */
	public abstract boolean isVippieNumber(String number);

	/**
	 * Prepares number
	 * 
	 * @param number
	 * @return
	 */
	public abstract String prepareNumber(String number);

	/**
	 * Add Vippie SipContacts Sync listener
	 * 
	 * @param syncContactsListener
	 */
	public abstract void addContactsSyncListener(
			IOnSyncContactsListener syncContactsListener);

	/**
	 * Removes Vippie SipContacts Sync listener
	 * 
	 * @param syncContactsListener
	 */
	public abstract void removeContactsSyncListener(
			IOnSyncContactsListener syncContactsListener);

	/**
	 * Fetch all current contacts
	 * 
	 * @return
	 */
	public abstract Contact[] fetch();

	/**
	 * Fetch contact by id
	 * 
	 * @param contactId
	 * @param useCache
	 * @return
	 */
	public abstract Contact fetch(long contactId, boolean useCache);

	/**
	 * Fetch contact by number
	 * 
	 * @param number
	 * @param useCache
	 * @return
	 */
	public abstract Contact fetch(String number, boolean useCache);

	/**
	 * Gets photo associated to contact using callback when loaded from
	 * background, or synchronously if already cached
	 * 
	 * @param postBack
	 *            Postback for Asynchronous reads (first time, not cached)
	 * @return the photo, or null if doesn't exists
	 */
	public abstract Bitmap getContactPhoto(Contact contact, IImageRepositoryCallback<Contact> postBack);

	/**
	 * Gets contact phone photo using callback when loaded from background, or
	 * synchronously if already cached
	 * 
	 * @param postBack
	 *            Postback for Asynchronous reads (first time, not cached)
	 * @return the photo, or null if doesn't exists
	 */
	public abstract Bitmap getContactPhoto(Contact.Phone defaultPhone,
			IImageRepositoryCallback<Contact.Phone> postBack);

	/**
	 * Prepares Intent to launch contact addition activity
	 * 
	 * @return
	 */
	public abstract Intent requestAddNew();

	/**
	 * Prepares Intent to launch contact edition activity
	 * 
	 * @return
	 */
	public abstract Intent requestEdit(Contact contact);

	/**
	 * Prepares Intent to launch contact pick activity
	 * 
	 * @return
	 */
	public abstract Intent requestPick();

	/**
	 * Prepares Intent to launch contact view activity
	 * 
	 * @return
	 */
	public abstract Intent requestView(Contact contact);

	/**
	 * Adds contacts change listener
	 * 
	 * @param contactsChangeListener
	 */
	void addContactsChangeListener(
			IOnContactsChangeListener contactsChangeListener);

	/**
	 * Removes contacts change listener
	 * 
	 * @param contactsChangeListener
	 */
	void removeContactsChangeListener(
			IOnContactsChangeListener contactsChangeListener);
}
