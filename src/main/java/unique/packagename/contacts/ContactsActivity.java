/*
 * Shows every contact from the contacts provider as a list row and decides what a tap does from
 * the mode read off the starting intent. setupViews registers for contact, presence and
 * contact-sync changes and starts loadContacts. That method builds rows from pooled objects on a
 * worker thread and swaps them in on the UI thread. Contact changes reload the whole list;
 * presence, sync and photo events only redraw the rows. The destroyed flag stops work posted
 * before onDestroy from touching views, and listeners are removed only if setupViews registered
 * them.
 */
package unique.packagename.contacts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsProvider;
import com.jalvatra.sip.PresenceManager.PresenceListener;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;

import unique.packagename.BaseActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.sip.SipContactsSyncListener;
import unique.packagename.util.BitmapCallbacks;

/**
 * The contacts tab, and the base of the popup picker. The mode in the starting intent decides what
 * a tap on a contact does: open its details (NORMAL), hand its number back to the caller
 * (PICK_PHONE_NUMBER), or open its details in the same pick mode.
 */
public class ContactsActivity extends BaseActivity implements PresenceListener, SipContactsSyncListener {

	/**
	 * Travels between screens as an intent extra holding the constant's name;
	 * createContactInfoIntent forwards it so the details screen runs in the same mode.
	 */
	public enum ContactsMode {
		NORMAL, PICK_PHONE_NUMBER, PICK_PHONE_NUMBER_FOR_ADD, PICK_PHONE_NUMBER_FOR_TRANSFER, PICK_PHONE_NUMBER_FOR_SHARE;

		private static final String EXTRA_MODE = "contacts_mode";

		/**
		 * A null intent, no extra or an unknown name all give NORMAL, and only the unknown name is
		 * logged. valueOf is case-sensitive, so "PICK_PHONE_NUMBER" maps to that constant while
		 * "pick_phone_number" logs a warning and falls back to NORMAL.
		 */
		public static ContactsMode fromIntent(Intent intent) {
			String name = intent != null ? intent.getStringExtra(EXTRA_MODE) : null;
			if (name != null) {
				try {
					return valueOf(name);
				} catch (IllegalArgumentException e) {
					LogFacade.warning("ContactsActivity: unknown mode " + name);
				}
			}
			return NORMAL;
		}

		public void putInIntent(Intent intent) {
			intent.putExtra(EXTRA_MODE, name());
		}
	}

	/**
	 * Tab 1 lists only contacts with an app number; tab 0 lists all.
	 */
	private static final String EXTRA_TAB = "contacts_tab";
	private static final String EXTRA_PICK_LIMIT = "pick_limit";

	public static void setMode(ContactsMode mode, Intent intent) {
		mode.putInIntent(intent);
	}

	public static void putMode(ContactsMode mode, Intent intent) {
		mode.putInIntent(intent);
	}

	public static void setPickMode(ContactsMode mode, Intent intent) {
		mode.putInIntent(intent);
	}

	public static void putModeExtra(ContactsMode mode, Intent intent) {
		mode.putInIntent(intent);
	}

	public static void putRequestCode(Intent intent, int requestCode) {
		intent.putExtra("request_code", requestCode);
	}

	public static void putTabExtra(Intent intent, int tab) {
		intent.putExtra(EXTRA_TAB, tab);
	}

	/**
	 * How many contacts the caller takes back; a pick here always ends after the first one.
	 */
	public static void setPickLimit(Intent intent, int limit) {
		intent.putExtra(EXTRA_PICK_LIMIT, limit);
	}

	/**
	 * Set once in onCreate and read on each tap by RowActions.
	 */
	protected ContactsMode mode = ContactsMode.NORMAL;
	protected ContactsList contactsList;

	/**
	 * Rows come from here in loadContacts and go back only after the list has switched to a newer
	 * set.
	 */
	private final HandlerPool rowPool = new HandlerPool();
	/**
	 * Created while the activity is constructed, so posted work runs on that thread's looper;
	 * loadContacts and the view updates depend on this.
	 */
	private final Handler handler = new Handler();
	private final ContactActions actions = new RowActions();
	/**
	 * The set shown now, kept so it can be handed back to the pool when the next load replaces it.
	 */
	private ContactRow[] rows;
	/**
	 * Guards setupViews against a second run and tells onDestroy whether there are listeners to
	 * remove.
	 */
	private boolean viewsReady;
	private boolean destroyed;

	/**
	 * The change may be reported off the UI thread, so the reload is posted; loadContacts writes
	 * to the list view before it starts its thread.
	 */
	private final ContactsProvider.ContactsListener contactsListener = new ContactsProvider.ContactsListener() {
		@Override
		public void onContacsChanged() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					loadContacts();
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The mode is read before setupViews, so subclasses calling setupViews later see the right
		// mode.
		mode = ContactsMode.fromIntent(getIntent());
		// Subclasses change the screen through getLayoutId, which the layout must give a
		// contacts_list_view for setupViews to find.
		setContentView(getLayoutId());
		setupViews();
	}

	protected int getLayoutId() {
		return R.layout.contacts;
	}

	/**
	 * Binds the list and starts loading. Runs once; a later call does nothing.
	 */
	protected void setupViews() {
		if (viewsReady) {
			return;
		}
		viewsReady = true;

		contactsList = (ContactsList) findViewById(R.id.contacts_list_view);
		// Zero means no filter, so the list keeps its default number-type filter.
		int typesFilter = getIntent().getIntExtra("contact_number_types_filter", 0);
		if (typesFilter != 0) {
			contactsList.setNumberTypesFilter(typesFilter);
		}
		contactsList.setVippieFilter(getIntent().getIntExtra(EXTRA_TAB, 0) == 1);

		EditText filterInput = (EditText) findViewById(R.id.contacts_filter);
		if (filterInput != null) {
			filterInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					contactsList.setFilter(s.toString());
				}
			});
		}

		// These registrations are undone in onDestroy; if setupViews never ran, none are undone.
		VippieApplication.getContactsProvider().addListener(contactsListener);
		VippieApplication.getSipManager().getPresenceManager().addListener(this);
		VippieApplication.getSipManager().getSipContactsSynchronizationManager().addListener(this);
		loadContacts();
	}

	/**
	 * Reads all contacts off the main thread and shows them as rows; the previous rows go back to
	 * the pool.
	 */
	private void loadContacts() {
		contactsList.setMessage(getString(R.string.msg_loading));
		new Thread(new Runnable() {
			@Override
			public void run() {
				Contact[] contacts = VippieApplication.getContactsProvider().getAllContacts();
				// A null answer is treated as no contacts, so the list ends up empty with the
				// loading message cleared.
				if (contacts == null) {
					contacts = new Contact[0];
				}
				final ContactRow[] newRows = new ContactRow[contacts.length];
				for (int i = 0; i < contacts.length; i++) {
					newRows[i] = rowPool.obtain(contacts[i], actions);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The read may finish after the activity is gone; the rows it built are
						// then left unused and the views are not touched.
						if (destroyed) {
							return;
						}
						ContactRow[] oldRows = rows;
						rows = newRows;
						// The filter is applied again after the new rows are set, so text already
						// typed keeps filtering the fresh list.
						contactsList.setContacts(newRows);
						EditText filterInput = (EditText) findViewById(R.id.contacts_filter);
						contactsList.setFilter(filterInput != null ? filterInput.getText().toString() : "");
						contactsList.setMessage((String) null);
						// The old rows are recycled only after the list points at the new ones, so
						// the list never shows a recycled row; on the first load this passes null.
						rowPool.recycle(oldRows);
					}
				});
			}
		}, "ContactsLoader").start();
	}

	@Override
	protected void onDestroy() {
		// Set first, so that any runnable still queued on the handler returns without using views.
		destroyed = true;
		if (viewsReady) {
			VippieApplication.getContactsProvider().removeListener(contactsListener);
			VippieApplication.getSipManager().getPresenceManager().removeListener(this);
			VippieApplication.getSipManager().getSipContactsSynchronizationManager().removeListener(this);
		}
		super.onDestroy();
	}

	/** Redraws the rows on the UI thread; a row reads its photo, presence and app-user mark when drawn. */
	private void refreshRows() {
		// Posted so callers on any thread can ask for a redraw; each request is one
		// notifyDataChanged.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed) {
					contactsList.notifyDataChanged();
				}
			}
		});
	}

	@Override
	public void onPresenceChanged(SipUri peer, int status, String note) {
		refreshRows();
	}

	/**
	 * Note changes do not affect the rows, so nothing is redrawn.
	 */
	@Override
	public void onNoteChanged(SipUri peer, String message) {
	}

	@Override
	public void onPresenceCleared() {
		refreshRows();
	}

	@Override
	public void onSynchronizedContactsChanged(String contacts) {
		refreshRows();
	}

	@Override
	public void onSipContactsSyncInited() {
		refreshRows();
	}

	protected void showContactInfo(Contact contact) {
		startActivity(createContactInfoIntent(contact));
	}

	protected void showContactInfoForResult(Contact contact) {
		startActivityForResult(createContactInfoIntent(contact), 0);
	}

	private Intent createContactInfoIntent(Contact contact) {
		// The mode goes with the contact id, so picks made on the details screen follow the same
		// rule.
		Intent intent = new Intent(this, ContactInfoActivity.class);
		intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
		mode.putInIntent(intent);
		return intent;
	}

	/**
	 * Hands the contact's current number (else its first) back under "uri".
	 */
	private void returnContactNumber(Contact contact) {
		Contact.Phone phone = contact.getCurrentPhone();
		// A contact with no current phone falls back to the first in its list; with no phones at
		// all nothing is returned and the screen stays open.
		if (phone == null && contact.getPhonesCount() > 0) {
			phone = contact.getPhones().get(0);
		}
		if (phone == null) {
			return;
		}
		Intent result = new Intent();
		result.putExtra("uri", phone.getUri());
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	private class RowActions implements ContactActions {

		@Override
		public void onContactSelected(ContactRow row) {
			// Only phone-contact rows are acted on; taps on any other row kind are ignored.
			if (!(row instanceof PhoneContactRow)) {
				return;
			}
			Contact contact = ((PhoneContactRow) row).getContact();
			// PICK_PHONE_NUMBER_FOR_ADD and PICK_PHONE_NUMBER_FOR_TRANSFER take the default
			// branch, opening details in their own mode; only the share mode waits for a result,
			// with request code 0.
			switch (mode) {
			case PICK_PHONE_NUMBER:
				returnContactNumber(contact);
				break;
			case PICK_PHONE_NUMBER_FOR_SHARE:
				showContactInfoForResult(contact);
				break;
			default:
				showContactInfo(contact);
				break;
			}
		}

		@Override
		public void onCreateContactMenu(ContactRow contact, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		}

		@Override
		public boolean onContactMenuItemSelected(ContactRow contact, int group, MenuItem item) {
			return false;
		}

		@Override
		public Bitmap getContactPhoto(Contact contact) {
			// Returns whatever the provider has now; when the bitmap arrives later, the callback
			// redraws the rows so it shows on the next draw.
			return VippieApplication.getContactsProvider().loadContactPhoto(contact,
					new BitmapCallbacks.OnBitmapLoadedListener<Contact>() {
						@Override
						public void onBitmapLoaded(Contact source, Bitmap bitmap) {
							refreshRows();
						}
					});
		}

		@Override
		public int getContactPosition(Contact contact) {
			return R.drawable.ic_list_contact;
		}

		@Override
		public boolean isContactSelectable(Contact contact) {
			return true;
		}
	}
}
