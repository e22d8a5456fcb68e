/*
 * Adds a contact's first usable phone number to the device phonebook through the contacts app. The
 * constructor captures the name and number. showOptions offers two choices, creating a new contact
 * or picking an existing one, and handleResult opens the picked contact for editing with the
 * number prefilled. Failures in either branch are logged as warnings rather than shown to the
 * user.
 */
package unique.packagename.contacts.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsProvider;
import com.jalvatra.util.LogFacade;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactDetails;

public class PhoneBookAddHandler implements AddHandler {
	protected String displayName;
	protected String phoneNumber;

	public PhoneBookAddHandler(final ContactDetails contactDetails) {
		this.phoneNumber = findPhoneUri(contactDetails);
		this.displayName = contactDetails.getDisplayName();
	}

	/**
	 * Returns the URI string of the first phone whose type is accepted, or an empty string when
	 * none is; VippieIdAddHandler treats the empty string as no number.
	 */
	private String findPhoneUri(final ContactDetails details) {
		for (final Contact.Phone phone : details.getPhones()) {
			if (isAcceptedPhoneType(phone.getType())) {
				return phone.getUri().getUriString();
			}
		}
		return "";
	}
	
	private boolean isAcceptedPhoneType(final int type) {
		//CELL, WORK, UNSPECIFIED
		if (type == 2 || type == 3 || type == -1) {
			return true;
		}
		return false;
	}

	@Override
	public void showOptions(final Activity activity, final int addContact) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.menu_add_to_phonebook);
        builder.setItems(new String[]{activity.getResources().getString(R.string.menu_create_new_contact), activity.getResources().getString(R.string.menu_choose_existing_contact)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Item 0 is the create entry and item 1 the choose entry, matching the
                        // order of the string array above.
                        switch (which) {
                        case 0:
							try {
								addContact(activity);
							} catch (final Exception e) {
								LogFacade.warning("PhoneBookAddHandler unable to create contact: " + e);
							}
                            break;
                        case 1:
							try {
								pickContact(activity, addContact);
							} catch (final Exception e) {
								LogFacade.warning("PhoneBookAddHandler unable to update contact: " + e);
							}
                            break;
                        }
                    }
                });

        builder.create().show();
	}
	
	/**
	 * Opens the contacts app's insert screen prefilled with the stored number and name. The extra
	 * keys come from normalizeNumber on fixed names, the same lookup handleResult uses for the
	 * phone extra.
	 */
	protected void addContact(final Context context) {
		final Intent intent = VippieApplication.getContactsProvider().createAddContactIntent();
		final ContactsProvider pr = VippieApplication.getContactsProvider();
		
		intent.putExtra(pr.normalizeNumber("intent_insert_phone"), phoneNumber);
		intent.putExtra(pr.normalizeNumber("intent_insert_name"), displayName);
		context.startActivity(intent);
	}

	/**
	 * The addContact value is passed through as the request code, so the pick result comes back to
	 * the activity's onActivityResult under that code.
	 */
	private void pickContact(final Activity activity, final int addContact) {
		activity.startActivityForResult(VippieApplication.getContactsProvider().createPickContactIntent(), addContact);
	}

	@Override
	public void handleResult(final Activity activity, final int requestCode, final Intent data) {

		if (requestCode == Activity.RESULT_OK) {
			try {
				final Uri uri = data.getData();
				// ACTION_EDIT on the picked contact's URI opens it in the contacts editor, and the
				// phone extra offers the stored number for adding.
				final Intent intent = new Intent(android.content.Intent.ACTION_EDIT, uri);
				intent.putExtra(VippieApplication.getContactsProvider().normalizeNumber("intent_insert_phone"), phoneNumber);
				activity.startActivity(intent);
			} catch (Exception e) {
				LogFacade.warning("PhoneBookAddHandler handle picked contact error: " + e);
			}
		}

	}


}
