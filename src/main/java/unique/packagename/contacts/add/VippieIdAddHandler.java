/*
 * Adds a contact that has an XMPP identity straight into the device contacts provider instead of
 * handing off to the contacts app. showOptions goes directly to addContact, which first asks for a
 * name through AddContactDialog if none is known and then calls insertAndReport. insertAndReport
 * writes one batch of inserts via createContact, shows a success or error toast, and finishes the
 * activity on success. The context passed in must be an Activity, since it is cast both for the
 * dialog and for finish.
 */
package unique.packagename.contacts.add;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.Toast;

import com.jalvatra.contacts.ContactsProvider;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactDetails;
import unique.packagename.ui.dialog.DialogCallbacks;
import unique.packagename.ui.dialog.RegistrationDialog;
import unique.packagename.util.DeviceInfo;
import unique.packagename.util.StringUtils;

public class VippieIdAddHandler extends PhoneBookAddHandler {
	protected String vippieId;

	public VippieIdAddHandler(final ContactDetails contactDetails) {
		super(contactDetails);
		this.vippieId = contactDetails.getXmppUri();
	}

	/**
	 * Sends one applyBatch: a raw contact insert followed by data rows that point back to it. A
	 * null account leaves the account name and type null. Returns false if the batch throws, after
	 * logging the error.
	 */
	public boolean createContact(final Account account, final Context context) {
		LogFacade.info("Vippieid Adding contact: " + displayName);
		final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

		{
			final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
			if (account == null) {
				builder.withValue(RawContacts.ACCOUNT_NAME, null);
				builder.withValue(RawContacts.ACCOUNT_TYPE, null);
			} else {
				builder.withValue(RawContacts.ACCOUNT_NAME, account.name);
				builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
			}
			
			
			operationList.add(builder.build());
		}

		{
			final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			// Back reference 0 fills the raw contact id with the id produced by the first
			// operation, so the raw contact insert must stay first in the list.
			builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			if (!StringUtils.isEmpty(displayName)) {
				builder.withValue(StructuredName.DISPLAY_NAME, displayName);
			}
			operationList.add(builder.build());
		}

		// The phone row is added only when a number was found, while the name row is always added,
		// without a display name when that is empty.
		if (! StringUtils.isEmpty(phoneNumber)) {
			final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(Phone.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			builder.withValue(Phone.NUMBER, phoneNumber);
			builder.withValue(Phone.TYPE, Phone.TYPE_MAIN);
			operationList.add(builder.build());
		}


		{
			final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(Phone.RAW_CONTACT_ID, 0);
			// Stores the XMPP id as an instant-messaging row. Phone.NUMBER and Phone.TYPE name the
			// same generic data columns the Im kind uses for its address and type. The custom
			// protocol takes its name from DATA6 and its label from DATA3.
			builder.withValue(Data.MIMETYPE, "vnd.android.cursor.item/im");
			builder.withValue(Phone.NUMBER, vippieId);
			builder.withValue(Phone.TYPE, Im.TYPE_WORK);
			builder.withValue(Data.DATA5, Im.PROTOCOL_CUSTOM);
			builder.withValue(Data.DATA6, DeviceInfo.appName);
			builder.withValue(Data.DATA3, DeviceInfo.appName);
			operationList.add(builder.build());
		}


		boolean contact = false;
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
			contact =  true;
		} catch (final Exception e) {
			LogFacade.error("Vippieid Something went wrong during creation! " + e);
			e.printStackTrace();
		}
		return contact;
	}

	@Override
	public void showOptions(final Activity activity, final int addContact) {
		addContact(activity);
	}
	
	@Override
	protected void addContact(final Context context){
		if (StringUtils.isEmpty(displayName)) {
			promptForName(context);
		} else {
			insertAndReport(context);
		}
	}

	private void promptForName(final Context context) {
		final DialogCallbacks.ButtonCallback buttonCallback = new DialogCallbacks.ButtonCallback() {
			@Override
			public void onClick(final RegistrationDialog dialog, final Object... data) {
				// The name arrives as data[0] from AddContactDialog and replaces displayName
				// before the insert, so the batch uses it.
				final String name = (String) data[0];
				VippieIdAddHandler.this.displayName = name;
				insertAndReport(context);
				dialog.cancel();
			}
		};
		final AddContactDialog dialog = AddContactDialog.createDialog((Activity)context, buttonCallback);
		dialog.show();
	}

	protected void insertAndReport(final Context context) {
		// Always inserts without an account, so createContact writes a null account name and type.
		final boolean inserted = createContact(null, context);
		
		String message = context.getString(R.string.contact_add_error);
		
		if(inserted) {
			message = context.getString(R.string.contact_add_success);
			((Activity)context).finish();
		}
		
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void handleResult(final Activity activity, final int requestCode, final Intent data) {
		// Builds the same edit intent as the base class, but adds the phone extra only when a
		// number exists; the toast below is shown whichever branch runs.
		if (requestCode == Activity.RESULT_OK) {
			try {
				final Uri uri = data.getData();
				final Intent intent = new Intent(android.content.Intent.ACTION_EDIT, uri);
				final ContactsProvider pr = VippieApplication.getContactsProvider();
				
				if(!StringUtils.isEmpty(phoneNumber))
					intent.putExtra(pr.normalizeNumber("intent_insert_phone"), phoneNumber);
				
				activity.startActivity(intent);
			} catch (Exception e) {
				LogFacade.warning("PhoneBookAddHandler handle picked contact error: " + e);
			}
		}
		
		Toast.makeText(activity, "not implemented for vippieId", Toast.LENGTH_SHORT).show();
	}
}
