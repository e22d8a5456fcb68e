/*
 * Contract for a contact source. It covers lookup by id or number, listing, deletion, the user's
 * own contact, number normalization and known-number checks. It also loads photos, taking a
 * callback for loaded bitmaps, and builds Android intents for viewing, adding and picking
 * contacts. Listeners get onContacsChanged.
 */
package com.jalvatra.contacts;

import android.content.Intent;
import android.graphics.Bitmap;

import unique.packagename.util.BitmapCallbacks;

public interface ContactsProvider {
	public interface ContactsListener {
		void onContacsChanged();
	}
	
	public void addListener(ContactsListener listener);
	public void removeListener(ContactsListener listener);
	
	Bitmap loadContactPhoto(Contact contact, final BitmapCallbacks.OnBitmapLoadedListener<Contact> callback);
	Bitmap loadPhonePhoto(Contact.Phone phone, BitmapCallbacks.OnBitmapLoadedListener<Contact.Phone> callback);
	
	Intent createContactIntent(Contact contact);
	Intent createAddContactIntent();	
	Intent createPickContactIntent();
	
	Contact    getOwnContact();
	boolean    deleteContact(Contact contact);
	
	Contact[] getAllContacts();
	
	Contact    getContactById(long userId, boolean includePhotoImage);
	Contact    getContactByNumber(String numberOrUri, boolean includePhotoImage);
	String     normalizeNumber(String number);
	boolean isKnownNumber(String number);

}
