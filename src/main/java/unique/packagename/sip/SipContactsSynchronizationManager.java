/*
 * Keeps the server's contact list in step with the device address book, and keeps a local
 * vippie_numbers table that maps phone numbers to vippie numbers. Opening registers for
 * address-book changes and starts a sync. A saved JSON snapshot of the last accepted contacts is
 * compared with the current contacts; when there is no readable snapshot, the table is cleared and
 * every contact is sent in a full update. Change events are debounced through a Handler, while
 * comparisons and HTTP posts run one at a time on a single-thread executor, and each accepted
 * upload rewrites the snapshot and its private file. JSON messages passed to addContact and
 * deleteContact edit the table, which an in-memory map mirrors for quick lookups; listeners hear
 * when sync starts or numbers change, and subclasses judge whether each server response counts as
 * success.
 */
package unique.packagename.sip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Contact.Phone;
import com.jalvatra.contacts.ContactsProvider;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.LogFacade;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.DatabaseHelper;
import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.util.StopWatch;
import unique.packagename.util.StringUtils;

/**
 * Implements ContactsListener so address-book changes reach onContacsChanged; the
 * SipManagerListener callbacks have empty bodies.
 */
public abstract class SipContactsSynchronizationManager implements ContactsProvider.ContactsListener, ISipManager.SipManagerListener {
	/**
	 * A number must be longer than minNumberLength and shorter than maxNumberLength characters, so
	 * lengths 8 to 14 pass with these values; the Long bounds repeat the check numerically, with
	 * both ends excluded.
	 */
	public static int maxNumberLength = 15;
	public static Long maxNumber = 999999999999999L;
	public static int minNumberLength = 7;
	public static Long minNumber = 999999L;

	/**
	 * Computed once when the class loads, from the server URL at that moment; every upload mode
	 * posts to this one endpoint.
	 */
	private static final String contactsUrl = PJSIPWrapper.getServerUrl() + "/contacts.ashx";

	private Context context;

	/**
	 * Snapshot of the contact JSON last accepted by the server, also saved to the vconlist file;
	 * it is null until a snapshot is read or a full update succeeds, and checkForChanges does
	 * nothing while it is null.
	 */
	protected JSONArray lastContacts;

	private boolean started = false;

	private SQLiteDatabase database;

	/**
	 * Mirror of phone_number to vippie_number pairs from the vippie_numbers table, used by the
	 * quick lookups near the end of the class.
	 */
	private VippieNumberCache numberCache = new VippieNumberCache();

	/**
	 * One worker thread, so full updates and change checks never overlap and run in the order they
	 * were submitted.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Created with the no-argument constructor, so messages are handled on the looper of the
	 * thread that builds the manager; message 0 runs a change check, which only queues work on the
	 * executor, and message 1 hands over to the subclass's reloadContacts.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					checkForChanges();
				break;
				case 1:
					reloadContacts();
				break;
				default:
					break;
			}
		}
	};

	/**
	 * Factory that always returns the SipContactsCheckSynchronizer implementation.
	 */
	public static SipContactsSynchronizationManager create(Context context) {
		return new SipContactsCheckSynchronizer(context);
	}

	/**
	 * Subclasses judge each raw server response; when the HTTP post throws, the response passed in
	 * is "0".
	 */
	protected abstract boolean isFullUpdateOk(String response);
	protected abstract boolean isPartUpdateOk(String response);
	protected abstract boolean isPartDeleteOk(String response);
	protected abstract void reloadContacts();

	/**
	 * The database handle comes from DatabaseHelper and is used by every table query in this
	 * class.
	 */
	protected SipContactsSynchronizationManager(Context context) {
		this.context = context;

		database = DatabaseHelper.getDatabase();
	}


	private static final String[] vippieColumns = new String[]{"id", "vippie_id", "phone_number", "vippie_number", "vippie_os", "vippie_mark"};

	/**
	 * Runs once per open. The started flag is cleared only by close, so repeated open calls do
	 * nothing until then.
	 */
	private synchronized void startSync() {
		if (started) {
			return;
		}

		started = true;
		// The number cache is rebuilt from the table before the snapshot is examined.
		loadNumbersCache();

		String contacts = readContactsFile();
		// On first run the file does not exist, so readContactsFile returns the "error" marker and
		// the table is emptied before the full update; lastContacts stays null until that update
		// succeeds.
		if (contacts.equals("error")) {
			database.delete("vippie_numbers", null, null);
			LogFacade.debug("SipContactsSync: error reading contacs file, clear all vippie numebrs and do full update!");
			scheduleFullUpdate();
		} else {
			try {
				// A parsed snapshot is compared with the address book at once, so only the
				// differences are sent.
				lastContacts = new JSONArray(contacts);
				checkContactChanges(lastContacts);
			} catch (JSONException e) {
				LogFacade.debug("SipContactsSync: error reading contacs file, clear all vippie numebrs and do full update!", e);
				database.delete("vippie_numbers", null, null);
				scheduleFullUpdate();
			}
		}

		// The delayed check is also scheduled on the success path, so a second comparison follows
		// about 3 seconds after the first.
		scheduleCheck();
		// Listeners hear of the start right away, before any queued upload finishes; a successful
		// full update notifies them again.
		notifySyncInited();
	}

	/**
	 * Example: "12345678" (8 characters) passes, while "1234567" (7) and "123456789012345" (15)
	 * fail, as does any text containing * or #.
	 */
	public static boolean isValidNumber(String number) {
		if (containsSpecialChar(number)  || !hasValidLength(number)) {
			return false;
		}
		return true;
	}

	private static boolean containsSpecialChar(String number) {
		if (number.contains("*") ||
			number.contains("#")) {
			return true;
		}
		return false;
	}

	private static boolean hasValidLength(String number) {
		if (number.length() <= minNumberLength ||
			number.length() >= maxNumberLength) {
			return false;
		}
		return true;
	}

	/**
	 * Numeric check done after parsing: "00001234" has a valid length but parses to 1234, which is
	 * not above 999999, so it is rejected.
	 */
	private static boolean isInRange(Long number) {
		if (number <= minNumber ||
			number >= maxNumber)
		{
			return false;
		}
		return true;
	}

	/**
	 * Alphabetic addresses pass through unchanged; everything else goes through
	 * PhoneNumberFormatter together with the user agent from settings.
	 */
	public static String prepareNumber(String number) {
		if (SipContactsSynchronizationManager.isAlphaAddress(number)) {
			return number;
		}

		return PhoneNumberFormatter.formatNumber(number, VippieApplication.getSettings().getUserAgent());
	}

	/**
	 * True for text that starts with a letter, such as "alice"; text made of int and seven digits
	 * followed by anything, such as "int1234567", still counts as a number.
	 */
	public static boolean isAlphaAddress(String number) {
		if (!number.matches("\\A[A-Za-z].*")) {
			return false;
		}

		if (number.matches("\\Aint[0-9]{7}.*")) {
			return false;
		}

		return true;
	}

	/**
	 * The task waits behind any running check; listeners are notified again only when the server
	 * accepts the list.
	 */
	public void scheduleFullUpdate() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				LogFacade.debug("SipContactsSynchronizationManager: full thread(thread pool) start");
				if (doFullUpdate()) {
					notifySyncInited();
				}
			}
		};

		executor.submit(task);
	}

	/**
	 * Sends every contact that converts to JSON, in mode full. The snapshot and file change only
	 * when the subclass accepts the response, so a failed upload leaves the old snapshot in place.
	 */
	protected synchronized boolean doFullUpdate() {

		LogFacade.error("SipContactsSynchronizationManager I'm doing full update!");
		JSONArray contacts = buildContactsArray();

		String response = sendContacts(buildRequestParams(contacts.toString(), "full"), "full");
		LogFacade.debug("SipContactsSynchronizationManager Full update sent contacts " + contacts.length());
		boolean isOk = isFullUpdateOk(response);

		if (isOk) {
			lastContacts = contacts;
			saveContactsFile(lastContacts.toString());
		}

		LogFacade.debug("SipContactsSynchronizationManager response after full update: " + response);
		return isOk;
	}

	/**
	 * Sends only the changed contact objects, in mode update; the caller applies the subclass
	 * check.
	 */
	protected String sendPartUpdate(JSONArray contacts) {
		String response = sendContacts(buildRequestParams(contacts.toString(), "update"), "update");
		LogFacade.debug("SipContactsSynchronizationManager response after part update: " + response
				+ "| Sip server registration status: " + SipManager.getInstance().isRegistered());
		return response;
	}

	/**
	 * The array here holds bare contact ids, not contact objects, and is sent with mode remove.
	 */
	protected String sendPartDelete(JSONArray contacts) {
		String response = sendContacts(buildRequestParams(contacts.toString(), "remove"), "remove");
		LogFacade.debug("SipContactsSynchronizationManager response after part delete: " + response
				+ "| Sip server registration status: " + SipManager.getInstance().isRegistered());
		return response;
	}

	/**
	 * Any exception during the post is logged and swallowed, which leaves "0" as the response.
	 */
	protected String sendContacts(List<NameValuePair> nvps, String info) {
		String response = "0";
		try {
			FastPostHttp post = new FastPostHttp();
			response = post.post(nvps, contactsUrl);
		} catch (Exception e) {
			LogFacade.error("SipContactsSynchronizationManager " + info + " error: ", e);
		}
		return response;

	}

	/**
	 * Form fields: l carries the login, p the value of getServer, cl the contacts JSON text and sm
	 * the mode (full, update or remove).
	 */
	protected List<NameValuePair> buildRequestParams(String contacts, String mode) {
		Settings set = VippieApplication.getSettings();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>(4);
		nvps.add(new BasicNameValuePair("l", set.getLogin()));
		nvps.add(new BasicNameValuePair("p", set.getServer()));
		nvps.add(new BasicNameValuePair("cl", contacts));
		nvps.add(new BasicNameValuePair("sm", mode));
		return nvps;
	}

	private JSONArray buildContactsArray() {
		return  contactsToJson(VippieApplication.getContactsProvider().getAllContacts());
	}

	/**
	 * Contacts whose conversion throws or yields null are left out, so the array can be shorter
	 * than the input.
	 */
	private JSONArray contactsToJson(Contact[] contacts) {
		JSONArray array = new JSONArray();
		for (Contact contact : contacts) {
			JSONObject json = null;
			try {
				json = contactToJson(contact);
			} catch (JSONException e) {
				LogFacade.error("SipContactSynch: error creating contact " + contact.getId());
			}
			if (json != null) {
				array.put(json);
			}
		}

		return array;
	}

	/**
	 * A contact needs a display name and at least one usable number or user name. An empty name
	 * throws, and a contact with neither array yields null. The numbers and users keys are written
	 * only when their arrays are non-empty, and collectNumbers and collectUserNames rely on this
	 * through has().
	 */
	private JSONObject contactToJson(Contact contact) throws JSONException {
		String name = contact.getDisplayName();
		if (StringUtils.isEmpty(name)) {
			throw new JSONException("SipContactsSynch: name can't be empty");
		}

		JSONObject object = new JSONObject();
		object.put("id", contact.getId());
		object.put("name", name);

		boolean isContactOk = false;
		JSONArray numbersArray = buildNumbersArray(contact);
		if (numbersArray.length() > 0) {
			try {
				object.put("numbers", numbersArray);
				isContactOk = true;
			} catch (JSONException e) {
				LogFacade.error("SipContactsSyncMgr sth failed creating object from contact", e);
			}
		}

		JSONArray usersArray = buildUsersArray(contact);
		if (usersArray.length() > 0) {
			try {
				isContactOk = true;
				object.put("users", usersArray);
			} catch (JSONException e) {
				LogFacade.error("SipContactsSyncMgr sth failed creating object from contact", e);
			}
		}

		if (isContactOk) {
			return object;
		}

		return null;
	}

	// phones of type 6 are sent as user names, all others as numbers
	private JSONArray buildUsersArray(Contact c) {
		JSONArray users = new JSONArray();
		// Each user entry carries the os and mark stored in vippie_numbers under that user name,
		// which default to "" and 0 when no row exists.
		for (Contact.Phone p : c.getPhones()) {
			String user = p.getUri().getUriString();
			if (!StringUtils.isEmpty(user) && p.getType() == Phone.TYPE_VIPPIE_ID) {
				JSONObject numObject = new JSONObject();
				try {
					numObject.put("name", user);
					String os = getVippieOs(user);
					int mark = getVippieMark(user);
					numObject.put("os", os);
					numObject.put("mark", mark);
				} catch (JSONException e) {
					LogFacade.error("SipContactsSync: error creating user jsonObject from contact", e);
				}

				// The object is added even when a put failed, so it may lack os or mark.
				users.put(numObject);
			}
		}
		return users;
	}

	/**
	 * Filtering order for each phone: skip null, user-name and * or # entries; format with
	 * prepareNumber; recheck characters and length; then parse and range-check. Example: a
	 * formatted "123456789" becomes the number 123456789, with os and mark looked up under that
	 * formatted text.
	 */
	private JSONArray buildNumbersArray(Contact c) {
		JSONArray numbers = new JSONArray();
		for (Contact.Phone p : c.getPhones()) {
			String phone = p.getUri().getUriString();

			if (phone == null || p.getType() == Phone.TYPE_VIPPIE_ID || containsSpecialChar(phone)) {
				continue;
			}

			phone = prepareNumber(phone);

			if (!isValidNumber(phone)) {
				continue;
			}

			JSONObject numObject = new JSONObject();
			try {
				// A formatted value that is not numeric, such as an alphabetic address of valid
				// length, fails here with NumberFormatException and is skipped.
				Long asLong = Long.parseLong(phone);
				if (!isInRange(asLong)) {
					// Thrown only to reach the catch below, which logs the number and drops it.
					throw new Exception("Number " + asLong + " is not a proper one");
				}

				numObject.put("number", asLong);
				String os = getVippieOs(phone);
				int mark = getVippieMark(phone);
				numObject.put("os", os);
				numObject.put("mark", mark);
				numbers.put(numObject); 
			} catch (JSONException e) {
				LogFacade.error("SipContactsSync: error creating number jsonObject from contact", e);
			} catch (NumberFormatException e) {
				LogFacade.error("SipContactsSync: error creating number jsonObject from contact", e);
			} catch (Exception e) {
				LogFacade.error("SipContactsSync: error creating number jsonObject from contact", e);
			}
		}

		return numbers;
	}

	/**
	 * Registering before startSync means address-book edits made while it runs still trigger a
	 * check.
	 */
	public void open() {
		LogFacade.debug("Sip contacts synchronisation: open() registering contacts listener");
		VippieApplication.getContactsProvider().addListener(this);
		startSync();
	}

	/**
	 * Debounces checks: any pending message 0 is removed before a new one is posted, so several
	 * calls within 3000 ms end in a single check 3 seconds after the last call.
	 */
	public void scheduleCheck() {
		Message m = handler.obtainMessage(0);
		LogFacade.debug("SipContactsSync: Removing all pending checks and asigning new one with delay of 3000");
		handler.removeMessages(0);
		handler.sendMessageDelayed(m, 3000);
	}

	/**
	 * Runs on the handler's thread and only queues work; while lastContacts is null, nothing is
	 * checked.
	 */
	public void checkForChanges() {
		if (lastContacts != null) {
			checkContactChanges(lastContacts);
		}
	}

	/**
	 * The snapshot is captured now, but the address book is read only when the task runs on the
	 * executor. Removals are sent before updates, and the returned true only means the task was
	 * queued.
	 */
	private synchronized boolean checkContactChanges(JSONArray lastContacts) {
		LogFacade.debug("SipContactsSync doing check for changes ");
		final JSONArray previous = lastContacts;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				JSONArray newContacts = new JSONArray();
				JSONArray deletedContacts = new JSONArray();
				ContactsProvider np = VippieApplication.getContactsProvider();
				Contact[] fullContacts = np.getAllContacts();

				collectNewContacts(previous, newContacts, fullContacts);

				try {
					LogFacade.debug("Json changes: \n " + newContacts.toString(2));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Only ids are collected for removals.
				collectRemovedContacts(previous, np, deletedContacts);

				boolean change = false;
				if (deletedContacts.length() > 0) {
					LogFacade.debug("I'm doing part delete, " + deletedContacts.toString());
					String response = sendPartDelete(deletedContacts);
					change = isPartDeleteOk(response);
					if (change) {
						// Rows are removed locally only after the server accepts the delete, and
						// listeners get an empty user string.
						removeContacts(deletedContacts);
						notifyContactsChanged("");
					}
				}
				if (newContacts.length() > 0) {
					LogFacade.debug("I'm doing part update");
					String response = sendPartUpdate(newContacts);
					// Examples: 2 accepted deletions and 3 accepted updates give true; no
					// deletions and an accepted update give true; a rejected delete with an
					// accepted update gives false.
					change = isPartUpdateOk(response) && (change || deletedContacts.length() == 0);
				}
				// When there are new contacts, change holds the part-update result combined with
				// any delete result, so a failure of either leaves lastContacts and the saved
				// file as they were.
				if (change) {
					// The new snapshot is built from the contacts read at the start of the task,
					// so edits made after that read show up in the next check.
					SipContactsSynchronizationManager.this.lastContacts = contactsToJson(fullContacts);
					saveContactsFile(SipContactsSynchronizationManager.this.lastContacts.toString());
					LogFacade.debug("Repo Updated");
				}
			}
		};

		executor.submit(task);
		return true;
	}

	/**
	 * Collects contacts that are missing from the snapshot or differ from their snapshot entry.
	 * Each lookup scans the whole snapshot, so the cost grows with the number of contacts times
	 * the snapshot size.
	 */
	private void collectNewContacts(JSONArray previous, JSONArray newContacts, Contact[] fullContacts) {
		StopWatch sw = new StopWatch("SipContactsSync doContactsCheckNew() ").start();
		for (Contact contact : fullContacts) {
			JSONObject oldContact = findContactById(contact.getId(), previous);
			JSONObject newJsonContact = null;
			try {
				newJsonContact = contactToJson(contact);
			} catch (JSONException e) {
				LogFacade.error("SipContacySynch: error creating contact " + contact.getId(), e);
			}

			if (newJsonContact == null) {
				continue;
			}

			if (oldContact == null) {
				newContacts.put(newJsonContact);
			} else {
				try {
					if (!isSameContact(newJsonContact, oldContact)) {
						newContacts.put(newJsonContact);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		sw.stop().logDuration();
	}

	/**
	 * Compares the name and a combined list of numbers and user names, ignoring order as well as
	 * os and mark. Example: numbers [111, 222] against [222, 111] under the same name count as the
	 * same contact, while adding a third number changes the size and makes them differ.
	 */
	private boolean isSameContact(JSONObject newContact, JSONObject oldContact) throws JSONException {
		ArrayList<String> newContactNumbers = new ArrayList<String>();
		ArrayList<String> oldContactNumbers = new ArrayList<String>();

		if (!newContact.getString("name").equals(oldContact.getString("name"))) {
			return false;
		}

		collectNumbers(newContact, newContactNumbers);
		collectNumbers(oldContact, oldContactNumbers);

		collectUserNames(newContact, newContactNumbers);
		collectUserNames(oldContact, oldContactNumbers);

		if (newContactNumbers.size() != oldContactNumbers.size()) {
			return false;
		}

		newContactNumbers.removeAll(oldContactNumbers);
		if (newContactNumbers.size() > 0) {
			return false;
		}

		return true;
	}

	/**
	 * Adds nothing when the key is absent, which happens when contactToJson found no entries of
	 * that kind.
	 */
	private void collectUserNames(JSONObject newContact, ArrayList<String> newContactNumbers) throws JSONException {
		if (newContact.has("users")) {
			JSONArray users = newContact.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				newContactNumbers.add(users.getJSONObject(i).getString("name"));
			}
		}
	}

	/**
	 * Numbers are read back as strings so they can share one list with user names.
	 */
	private void collectNumbers(JSONObject newContact, ArrayList<String> newContactNumbers) throws JSONException {
		if (newContact.has("numbers")) {
			JSONArray numbers = newContact.getJSONArray("numbers");
			for (int i = 0; i < numbers.length(); i++) {
				newContactNumbers.add(numbers.getJSONObject(i).getString("number"));
			}
		}
	}

	/**
	 * An id goes into the delete list when the provider no longer returns a contact for it;
	 * snapshot entries that fail to parse are skipped.
	 */
	private void collectRemovedContacts(JSONArray previous, ContactsProvider np, JSONArray deletedContacts) {
		for (int i = 0; i < previous.length(); i++) {
			try {
				if (np.getContactById(previous.getJSONObject(i).getLong("id"), true) == null) {
					deletedContacts.put(previous.getJSONObject(i).getLong("id"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes rows whose vippie_id matches each removed id, then rebuilds the whole number cache,
	 * because deleteById does not touch the cache.
	 */
	private void removeContacts(JSONArray deletedIds) {
		for (int i = 0; i < deletedIds.length(); i++) {
			try {
				Long id = deletedIds.getLong(i);

				if (id != null) {
					int deleted = deleteById(id);
					LogFacade.debug("SipContactsSync: removed " + deleted + " rows");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		loadNumbersCache();
	}

	/**
	 * Linear scan that returns the first entry with the id, or null.
	 */
	private JSONObject findContactById(long id, JSONArray contacts) {
		for (int i = 0; i < contacts.length(); i++) {
			try {
				if (contacts.getJSONObject(i).getLong("id") == id) {
					return contacts.getJSONObject(i);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Overwrites the private vconlist file with the given text; returns false when opening or
	 * writing fails.
	 */
	protected Boolean saveContactsFile(String object) {
		FileOutputStream fos = null;

		try {
			fos = context.openFileOutput("vconlist", Context.MODE_PRIVATE);
			fos.write(object.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	/**
	 * Returns the marker "error" when the file is missing or cannot be read; startSync treats that
	 * marker as a signal to clear the table and run a full update.
	 */
	private String readContactsFile() {
		FileInputStream fis = null;
		String text = "";

		try {
			fis = context.openFileInput("vconlist");
			InputStreamReader inputStreamReader = new InputStreamReader(fis);
			// The file is read in chunks until the end, and the whole content is
			// returned as one string.
			char[] longValue = new char[1024];
			StringBuilder sb = new StringBuilder();
			int n;
			while ((n = inputStreamReader.read(longValue)) != -1) {
				sb.append(longValue, 0, n);
			}
			String tmp = sb.toString();
			inputStreamReader.close();
			fis.close();
			return tmp;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "error";
		} catch (IOException e) {
			e.printStackTrace();
			return "error";
		}
	}

	/**
	 * Copy-on-write set: notifications iterate over a snapshot, so listeners may register or
	 * unregister during a callback, and adding the same listener twice keeps one entry.
	 */
	private final CopyOnWriteArraySet<SipContactsSyncListener> listeners = new CopyOnWriteArraySet<SipContactsSyncListener>();

	public void addListener(SipContactsSyncListener listener) {
		listeners.add(listener);
	}

	public void removeListener(SipContactsSyncListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Called with a vippie number after each single addition, and with an empty string after
	 * deletions.
	 */
	private void notifyContactsChanged(String user) {
		for (SipContactsSyncListener listener : listeners) {
			listener.onSynchronizedContactsChanged(user);
		}
	}

	private void notifySyncInited() {
		for (SipContactsSyncListener listener : listeners) {
			listener.onSipContactsSyncInited();
		}
	}

	/**
	 * Listeners are dropped and started is reset, so the next open runs startSync again.
	 */
	public void close() {
		started = false;
		listeners.clear();
	}

	/**
	 * Address-book change callback; it feeds the debounced check instead of checking right away.
	 */
	@Override
	public void onContacsChanged() {
		scheduleCheck();
	}

	// keep numbers cache
	private class VippieNumberCache {
		/**
		 * Keyed by the phone_number text as stored; callers format phone numbers with
		 * prepareNumber before looking them up.
		 */
		private Map<String, String> numbers = new HashMap<String, String>();

		public void put(String phoneNumber, String vippieNumber) {
			numbers.put(phoneNumber, vippieNumber);
		}

		public void remove(String phoneNumber) {
			numbers.remove(phoneNumber);
		}

		public boolean hasNumber(String phoneNumber) {
			return numbers.containsKey(phoneNumber);
		}

		public String getNumber(String phoneNumber) {
			return numbers.get(phoneNumber);
		}

		public void clear() {
			numbers.clear();
		}
	}

	/**
	 * Parses a JSON message whose phones entries carry id, n, l and os and whose users entries
	 * carry id, u, l and os, and stores each entry with mark 1. Example:
	 * {"phones":[{"id":5,"n":12345678,"l":900,"os":"bb"}]} updates the row for 12345678 if one
	 * exists, inserts it otherwise, then notifies listeners with "900". A parse error stops
	 * processing but keeps the entries already stored.
	 */
	public void addContact(String c){
		try {
			JSONObject message = new JSONObject(c);

			if (message.has("phones")) {
				addPhones(message);
			}

			if (message.has("users")) {
				addUsers(message);
			}

		} catch (JSONException e) {
			LogFacade.debug("SipContactsSynchronization: error in adding new vippie contact", e);
		}
	}

	private void addPhones(JSONObject message) throws JSONException {
		JSONArray phones = message.getJSONArray("phones");
		for (int i = 0; i < phones.length(); i++) {
			JSONObject obj = phones.getJSONObject(i);

			int id = obj.getInt("id");
			Long number = obj.getLong("n");
			Long vippieNumber = obj.getLong("l");
			String os = obj.getString("os");
			addPhone(id, number, vippieNumber, os);

			notifyContactsChanged(String.valueOf(vippieNumber));
		}
	}

	private void addUsers(JSONObject message) throws JSONException {
		JSONArray users = message.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject obj = users.getJSONObject(i);

			int id = obj.getInt("id");
			String number = obj.getString("u");
			Long vippieNumber = obj.getLong("l");
			String os = obj.getString("os");
			addNumber(id, number, String.valueOf(vippieNumber), os);

			notifyContactsChanged(String.valueOf(vippieNumber));
		}
	}

	private void addPhone(int id, Long number, Long vippieNumber, String os) {
		addNumber(id, String.valueOf(number), String.valueOf(vippieNumber), os);
	}

	/**
	 * Upsert keyed by phone_number: the existence check uses LIKE and the update uses =. Only the
	 * insert path also puts the pair into the number cache.
	 */
	private void addNumber(int id, String number, String vippieNumber, String os) {
		if (isVippieNumber(number)) {
			updateNumber(number, vippieNumber, 1, id, os);
		} else {
			insertNumber(number, vippieNumber, 1, id, os);
		}
	}

	/**
	 * Expects a phones array with id and n. Each n is removed from the table and the cache, and
	 * listeners are told once, with an empty string, after the loop; a message without phones
	 * fails parsing and changes nothing.
	 */
	public void deleteContact(String c){
		try {
			JSONObject message = new JSONObject(c);
			JSONArray phones = message.getJSONArray("phones");
			for (int i = 0; i < phones.length(); i++) {
				int id = phones.getJSONObject(i).getInt("id");
				Long number = phones.getJSONObject(i).getLong("n");
				deleteNumber(String.valueOf(number));
			}
			notifyContactsChanged("");
		} catch (JSONException e) {
			LogFacade.debug("SipContactsSynchronization: error in deleting vippie contact", e);
		}

	}

	/**
	 * Clears the cache and refills it from every distinct phone and vippie number pair in the
	 * table; when a phone number appears with several vippie numbers, the last row read wins.
	 */
	public void loadNumbersCache() {
		Cursor cursor = database.query(true, "vippie_numbers", new String[] { "phone_number", "vippie_number" }, null, null, null, null, null, null);

		numberCache.clear();

		while (cursor.moveToNext()) {
			numberCache.put(cursor.getString(0), cursor.getString(1));
		}

		cursor.close();
	}

	/**
	 * Reverse lookup from vippie number to phone number that returns "" when no row matches. In
	 * SQLite, LIKE acts as an ASCII case-insensitive equality when the argument has no % or _, and
	 * those characters would act as wildcards.
	 */
	public String getPhoneNumber(String destVippieNumber) {
		String phoneNumber = "";

		Cursor contact = database.query(true, "vippie_numbers", new String[]{"phone_number"}, "vippie_number LIKE ?", new String[]{destVippieNumber}, null, null, null, null);

		if (contact.moveToFirst()) {
			phoneNumber = contact.getString(0);
		}

		contact.close();

		return phoneNumber;
	}

	/**
	 * True when at least one row has this phone number.
	 */
	public boolean isVippieNumber(String number){
		Cursor contact = database.query(true, "vippie_numbers", new String[]{"vippie_number"}, "phone_number LIKE ?", new String[]{number}, null, null, null, null);

		if (contact.moveToFirst()) {
			contact.close();
			return true;
		}

		contact.close();
		return false;
	}

	/**
	 * Returns "" when no row matches, whereas queryVippieNumber returns null.
	 */
	public String getVippieNumber(String number){
		String vippieNumber = "";

		Cursor contact = database.query(true, "vippie_numbers", new String[]{"vippie_number","phone_number"}, "phone_number LIKE ?", new String[]{number}, null, null, null, null);

		if (contact.moveToFirst()) {
			vippieNumber = contact.getString(0);
			contact.close();
			return vippieNumber;
		}

		contact.close();

		LogFacade.verbose("Vippie number for number not found");
		return vippieNumber;

	}

	/**
	 * Looks the argument up in the phone_number column and returns the stored mark, or 0 when no
	 * row matches.
	 */
	public int getVippieMark(String vippieNumber){
		int mark = 0;

		Cursor contact = database.query(true, "vippie_numbers", new String[]{"vippie_mark"}, "phone_number LIKE ?", new String[]{vippieNumber}, null, null, null, null);

		if (contact.moveToFirst()) {
			mark = contact.getInt(0);
			contact.close();
			return mark;
		}

		contact.close();

		return mark;

	}

	/**
	 * Looks the argument up in the phone_number column and returns the stored os, or "" when no
	 * row matches.
	 */
	public String getVippieOs(String vippieNumber){
		String os = "";

		Cursor contact = database.query(true, "vippie_numbers", new String[]{"vippie_os"}, "phone_number LIKE ?", new String[]{vippieNumber}, null, null, null, null);

		if (contact.moveToFirst()) {
			os = contact.getString(0);
			contact.close();
			return os;
		}

		contact.close();

		return os;
	}

	/**
	 * True only when the stored os for the number is exactly "bb"; an unknown number gives false.
	 */
	public boolean isBlackBerry(String number) {
		String os = "";

		Cursor contact = database.query(true, "vippie_numbers", new String[]{"vippie_os"}, "phone_number LIKE ?", new String[]{number}, null, null, null, null);
		if (contact.moveToFirst()) {
			os = contact.getString(0);
		}

		contact.close();
		return "bb".equals(os);
	}


	/**
	 * Stores the pair and adds it to the number cache as well, so quick lookups see it without a
	 * reload.
	 */
	private void insertNumber(String mobileNumber, String sipNumber, int status, int id, String os) {
		ContentValues cv = new ContentValues();
		cv.put("phone_number", mobileNumber);
		cv.put("vippie_number", sipNumber);
		cv.put("vippie_mark", status);
		cv.put("vippie_id", id);
		cv.put("vippie_os", os);

		database.insert("vippie_numbers", null, cv);
		numberCache.put(mobileNumber, sipNumber);
	}

	/**
	 * Matches with = rather than LIKE and leaves the number cache as it is.
	 */
	private void updateNumber(String mobileNumber, String sipNumber, int status, int id, String os) {
		ContentValues cv = new ContentValues();
		cv.put("phone_number", mobileNumber);
		cv.put("vippie_number", sipNumber);
		cv.put("vippie_mark", status);
		cv.put("vippie_id", id);
		cv.put("vippie_os", os);

		database.update("vippie_numbers", cv, "phone_number = ?", new String[]{mobileNumber});
	}

	/**
	 * Removes the pair from the cache first, then deletes matching rows and returns how many were
	 * removed.
	 */
	private int deleteNumber(String mobileNumber){
		numberCache.remove(mobileNumber);
		return database.delete("vippie_numbers", "phone_number LIKE ? ", new String[]{mobileNumber});
	}

	/**
	 * Matches the vippie_id column against the id as text; returns the number of rows deleted.
	 */
	private int deleteById(Long id){
		return database.delete("vippie_numbers", "vippie_id LIKE ? ", new String[]{String.valueOf(id)});
	}

	/**
	 * The SIP manager callbacks have empty bodies, so this class does not react to them.
	 */
	@Override
	public void onOpen(ISipManager manager) {
	}

	@Override
	public void onReady(ISipManager manger) {
	}

	@Override
	public void onClose(ISipManager manager) {
	}

	@Override
	public void onRegistrationStarted(ISipManager manager) {
	}

	@Override
	public void onRegistrationResult(ISipManager manager, int code, int lastCode, String reason) {
	}

	/**
	 * Formats each phone with prepareNumber and reports whether any of them is in the cache; an
	 * empty list gives false.
	 */
	public boolean hasCachedPhone(List<Phone> phones) {
		for (Phone number : phones) {
			String phone = prepareNumber(number.getUri().getUriString());
			if (numberCache.hasNumber(phone)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the cached vippie number of the first matching phone in list order, or null.
	 */
	public String findCachedNumber(List<Phone> phones) {
		String vippieNumber = null;

		for (Phone number : phones) {
			String phone = prepareNumber(number.getUri().getUriString());
			vippieNumber = numberCache.getNumber(phone);
			if (vippieNumber != null) {
				break;
			}
		}

		return vippieNumber;
	}

	/**
	 * Collects the cached vippie number of every matching phone in list order; two phones that map
	 * to the same vippie number yield it twice.
	 */
	public List<String> findCachedNumbers(List<Phone> phones) {
		List<String> numbers = new ArrayList<String>();
		String vippieNumber = null;

		for (Phone number : phones) {
			String phone = prepareNumber(number.getUri().getUriString());
			vippieNumber = numberCache.getNumber(phone);
			if (vippieNumber != null) {
				numbers.add(vippieNumber);
			}
		}

		return numbers;
	}

	/**
	 * quick selects the in-memory cache; otherwise each phone is queried in the database, which
	 * also sees rows changed since the last cache rebuild.
	 */
	public String findVippieNumber(List<Phone> phones, boolean quick) {
		if (quick) {
			return findCachedNumber(phones);
		} else {
			return queryVippieNumber(phones);
		}
	}

	/**
	 * Runs one query per phone until the first hit; returns null when none match.
	 */
	public String queryVippieNumber(List<Phone> phones) {
		String vippieNumber = null;

		Cursor cursor = null;
		for (Phone number : phones) {
			String preparedNumber = prepareNumber(number.getUri().getUriString());
			cursor =
				database.query(true, "vippie_numbers", new String[]{
					"vippie_number"
				}, "phone_number LIKE ?", new String[]{
					preparedNumber
				},
						null, null, null, null);
			if (cursor.moveToFirst()) {
				vippieNumber = cursor.getString(0);
				cursor.close();
				break;
			}
			if (cursor != null)
				cursor.close();
		}

		return vippieNumber;
	}

	/**
	 * Keeps the original Phone objects whose formatted number has a row in the table, in their
	 * original order.
	 */
	public List<Phone> filterVippiePhones(List<Phone> phones) {
		List<Phone> vippiePhones = new ArrayList<Phone>();

		for (Phone phone : phones) {
			String number = prepareNumber(phone.getUri().getUriString());
			if (isVippieNumber(number)) {
				vippiePhones.add(phone);
			}
		}

		return vippiePhones;
	}
}
