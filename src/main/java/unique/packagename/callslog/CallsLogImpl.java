/*
 * Stores the app's call history in the SQLite table calllog and answers queries on it through one
 * shared CallsLogStore instance. addCall rewrites the caller's URI, may put a "+" before the
 * display name, inserts a row and, for phone numbers with sync enabled, also writes the call to
 * the Android system call log. Each query runs a DISTINCT select ordered by the date text, newest
 * first, and turns rows into entries through readEntry, which depends on the PROJECTION column
 * order. Each insert and delete ends by calling every registered listener on the calling thread.
 */
package unique.packagename.callslog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;

import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.callslog.CallsLogStore;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import unique.packagename.VippieApplication;
import unique.packagename.DatabaseHelper;
import unique.packagename.sip.SipContactsSynchronizationManager;
import unique.packagename.util.DateFormatter;
import unique.packagename.util.ThreadLocalDateFormat;
import unique.packagename.util.StringUtils;

public class CallsLogImpl implements CallsLogStore {

	/**
	 * Created on first use by getInstance. The constructor fetches the database handle once, and
	 * every later call reuses it.
	 */
	private static CallsLogImpl instance;
	private SQLiteDatabase database;
	/**
	 * Listeners are called in the order they were added. A listener added twice is called twice,
	 * and remove drops only its first occurrence.
	 */
	private List<CallsLogStore.CallLogListener> listeners;
	/**
	 * The position of each column here is the index readEntry reads, with date at 4 and
	 * display_name at 5, so reordering this array means changing readEntry too. Because id is the
	 * primary key, the DISTINCT flag the queries pass never merges two rows.
	 */
	private static final String[] PROJECTION = new String[] { "id", // 0
			"number", // 1
			"type", // 2
			"duration", // 3
			"date", // 4
			"display_name" }; // 5

	/**
	 * Dates are written as zero-padded text from year down to seconds. Sorting the date column as
	 * text therefore gives time order, which is what every "date desc" query relies on.
	 */
	private final ThreadLocalDateFormat dateFormatter = new ThreadLocalDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private CallsLogImpl() {
		database = DatabaseHelper.getDatabase();
		listeners = new LinkedList<CallsLogStore.CallLogListener>();
	}

	public static CallsLogStore getInstance() {
		// The null check sits inside the class lock, so two threads making the first call at the
		// same time still create only one instance.
		synchronized (CallsLogImpl.class) {
			if (instance == null)
				instance = new CallsLogImpl();
		}
		return instance;
	}

	@Override
	public void addListener(CallLogListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(CallLogListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void addCall(SipUri theNumber, int type, int duration, Date date) {

		ContentValues values = new ContentValues();

		// Normalizing first means the stored row and the system log entry both use the rewritten
		// user part and display name.
		SipUri phoneNumber = normalizeUri(theNumber);

		// createLogUri works on the normalized URI, so any "+" is added after the "int" prefix has
		// been stripped from the display name.
		SipUri logUri = createLogUri(phoneNumber, type);

		values.put("number", logUri.getUser());
		values.put("display_name", logUri.getDisplayName());
		values.put("type", type);
		values.put("duration", duration);
		// Stored as formatted text rather than milliseconds. readEntry parses it back, and the
		// query ordering depends on this format.
		values.put("date", dateFormatter.format(date));

		// SQLiteDatabase.insert returns -1 on failure. The id is only logged, and the method goes
		// on to the system log and listeners either way.
		Long mySqliteID = database.insert("calllog", null, values);
		LogFacade.debug("CallsLogImpl : added with id " + mySqliteID);
		// Only URIs that SipUri reports as phone numbers reach the system log, and only while the
		// sync setting is on.
		if (logUri.isPhoneNumber()) {
			Settings settings = VippieApplication.getSettings();
			if (settings.isSystemCallLogSyncEnabled()) {
				ContentResolver contentResolver = VippieApplication
						.getAppContentResolver();
				addToSystemCallLog(contentResolver, logUri, type, duration,
						date);
			}
		}
		notifyListeners();
	}

	private SipUri createLogUri(SipUri origUri, int callType) {
		String displayName = formatDisplayName(origUri, callType);
		SipUri res = SipUri.create(origUri.getUser(), origUri.getHost(),
				displayName, origUri.getParams());
		return res;
	}

	/**
	 * Strips a leading "int" from the display name and replaces a leading "int0" in the user part
	 * with "int" plus the country code. For example, user "int0555" with country code "44" becomes
	 * "int44555". replaceFirst treats its first argument as a regex, which matches literally here.
	 */
	private SipUri normalizeUri(SipUri uri) {
		Settings settings = VippieApplication.getSettings();
		String username = uri.getUser();
		String displayName = uri.getDisplayName();
		if (displayName.startsWith("int")) {
			displayName = displayName.replaceFirst("int", "");
		}
		if (username.startsWith("int0")) {
			username = username.replaceFirst("int0", "int"
					+ settings.getCountryCode());
		}
		SipUri res = SipUri.create(username, uri.getHost(), displayName,
				uri.getParams());
		return res;
	}

	/**
	 * A null number returns every call. Otherwise the value is matched with LIKE against both
	 * number and display_name, so it acts as a pattern: without % or _ it must match the whole
	 * value, ignoring ASCII case. Unlike the type queries, this returns an empty array rather than
	 * null when nothing matches.
	 */
	@Override
	public CallsLogEntry[] getCallsByNumber(String theNumber) {
		if (theNumber == null) {
			return getAllCalls();
		}

		String where = "number LIKE ?" + " OR " + "display_name LIKE ?";
		CallsLogEntry[] result = null;
		if (theNumber != null) {
			String[] args = new String[] { String.valueOf(theNumber),
					String.valueOf(theNumber) };
			Cursor cursor = database.query(true, "calllog", PROJECTION, where,
					args, null, null, "date desc", null);
			// The array is sized from the row count before reading, and each loop pass fills one
			// slot.
			result = new CallsLogEntry[cursor.getCount()];
			int index = 0;

			while (cursor.moveToNext()) {
				CallsLogEntry tempEntry = readEntry(cursor);
				result[index++] = tempEntry;
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Returns null, not an empty array, when no row has the type, so callers must check for null.
	 * In that case the loop never runs, because moveToNext returns false at once.
	 */
	@Override
	public CallsLogEntry[] getCallsByType(int type) {

		long startTime = System.currentTimeMillis();
		String where = "type = ?";
		String[] args = new String[] { String.valueOf(type) };
		Cursor cursor = database.query(true, "calllog", PROJECTION, where, args,
				null, null, "date desc", null);

		CallsLogEntry[] result = null;
		if (cursor.getCount() > 0)
			result = new CallsLogEntry[cursor.getCount()];
		int index = 0;
		while (cursor.moveToNext()) {
			CallsLogEntry tempEntry = readEntry(cursor);
			result[index++] = tempEntry;
		}
		cursor.close();

		LogFacade.info("CallLogImpl: fetching Type took: "
				+ (System.currentTimeMillis() - startTime) + "ms");

		return result;

	}

	/**
	 * With a number, a row must have the type and match the pattern in number or display_name.
	 * With null, this is the same query as getCallsByType and also returns null when nothing
	 * matches. The args order follows the placeholders, with type first.
	 */
	@Override
	public CallsLogEntry[] getCallsByTypeAndNumber(int type, String theNumber) {
		long startTime = System.currentTimeMillis();
		CallsLogEntry[] result = null;
		String where = "type = ?";
		String[] args;
		if (theNumber != null) {
			where += " AND (" + "number LIKE ?" + " OR " + "display_name LIKE ?)";
			args = new String[] { String.valueOf(type), theNumber, theNumber };

		} else {
			args = new String[] { String.valueOf(type) };
		}

		Cursor cursor = database.query(true, "calllog", PROJECTION, where, args,
				null, null, "date desc", null);

		if (cursor.getCount() > 0)
			result = new CallsLogEntry[cursor.getCount()];
		int index = 0;
		while (cursor.moveToNext()) {
			CallsLogEntry tempEntry = readEntry(cursor);
			result[index++] = tempEntry;
		}
		cursor.close();

		LogFacade.info("CallLogImpl: fetching Type took: "
				+ (System.currentTimeMillis() - startTime) + "ms");

		return result;

	}

	/**
	 * Matches rows of either type. Unlike getCallsByTypeAndNumber, the optional pattern is tested
	 * against number only, not display_name. Placeholders bind in order: type1, type2, then the
	 * pattern.
	 */
	private CallsLogEntry[] getByTwoTypes(int type1, int type2,
			String theNumber) {
		long startTime = System.currentTimeMillis();
		CallsLogEntry[] result = null;
		String where = "( type = ? OR type = ? )";
		String[] args;
		if (theNumber != null) {
			where += " AND " + "number LIKE ?";
			args = new String[] { String.valueOf(type1), String.valueOf(type2),
					theNumber };

		} else {
			args = new String[] { String.valueOf(type1), String.valueOf(type2) };
		}

		Cursor cursor = database.query(true, "calllog", PROJECTION, where, args,
				null, null, "date desc", null);

		if (cursor.getCount() > 0)
			result = new CallsLogEntry[cursor.getCount()];
		int index = 0;
		while (cursor.moveToNext()) {
			CallsLogEntry tempEntry = readEntry(cursor);
			result[index++] = tempEntry;
		}
		cursor.close();

		LogFacade.info("CallLogImpl: fetching Type took: "
				+ (System.currentTimeMillis() - startTime) + "ms");

		return result;

	}

	@Override
	public CallsLogEntry[] getCallsByDisplayName(String theName) {

		// Calls of type 0 or 2, with the text applied as a LIKE pattern on the number column.
		return getByTwoTypes(0, 2, theName);
	}

	@Override
	public CallsLogEntry[] getCallsByNumberPrefix(String thePrefix) {

		// Calls of type 1 or 3, with the prefix passed as given. A caller that wants prefix
		// matching has to append % itself.
		return getByTwoTypes(1, 3, thePrefix);
	}

	/**
	 * No filter, newest first. An empty table gives an empty array.
	 */
	@Override
	public CallsLogEntry[] getAllCalls() {

		long startTime = System.currentTimeMillis();
		String order = "date desc";
		Cursor cursor = database.query(true, "calllog", PROJECTION, null, null,
				null, null, order, null);
		int index = 0;
		CallsLogEntry[] res = new CallsLogEntry[cursor.getCount()];

		while (cursor.moveToNext()) {
			CallsLogEntry tempEntry = readEntry(cursor);
			res[index++] = tempEntry;
		}
		cursor.close();

		LogFacade.info("CallLogImpl: fetching All took: "
				+ (System.currentTimeMillis() - startTime) + "ms");
		return res;
	}

	@Override
	public void addEntry(CallsLogEntry entry) {

		if (entry != null) {
			String where = "id = ?";
			String[] args = new String[] { String.valueOf(entry.getId()) };
			database.delete("calllog", where, args);
			notifyListeners();
		}
	}

	/**
	 * Removes every id in the entry's group with one statement; for example, group [4, 7, 9] gives
	 * "id in (4,7,9)". The Long ids are written straight into the SQL text, which is why no bind
	 * arguments are passed.
	 */
	@Override
	public void deleteEntry(CallsLogEntry entry) {

		if (entry != null) {
			StringBuilder where = new StringBuilder();
			where.append("id in ");

			ArrayList<Long> idsGroup = entry.getIdsGroup();
			where.append("(");
			for (int i = 0; i < idsGroup.size(); i++) {
				where.append(idsGroup.get(i));
				if (i < (idsGroup.size() - 1)) {
					where.append(",");

				}

			}
			where.append(")");
			database.delete("calllog", where.toString(), null);
			notifyListeners();
		}

	}

	/**
	 * Matches the number exactly, not with LIKE. A null number clears the whole table through
	 * deleteAll.
	 */
	@Override
	public void deleteByNumber(String number) {
		if (number != null) {
			String where = "number = ?";
			String[] args = new String[] { String.valueOf(number) };
			database.delete("calllog", where, args);
			notifyListeners();
		} else {
			// clears if number == null
			deleteAll();
		}
	}

	@Override
	public void deleteByType(int type) {

		String where = "type = ?";
		String[] args = new String[] { String.valueOf(type) };

		database.delete("calllog", where, args);
		notifyListeners();

	}

	/**
	 * Unlike deleteByNumber, the number is matched with LIKE. A null number deletes every row of
	 * the type.
	 */
	@Override
	public void deleteByTypeAndNumber(int type, String number) {

		String where = "type = ?";
		String[] args;
		if (number != null) {
			where += " AND " + "number LIKE ?";
			args = new String[] { String.valueOf(type), number };
		} else {
			args = new String[] { String.valueOf(type) };
		}

		database.delete("calllog", where, args);
		notifyListeners();
	}

	/**
	 * Drops and recreates the table instead of deleting rows. The columns created here must keep
	 * the names that PROJECTION and readEntry expect.
	 */
	@Override
	public void deleteAll() {
		database.execSQL("DROP TABLE IF EXISTS calllog");
		database.execSQL("CREATE TABLE calllog (id integer primary key autoincrement, number text not null, type integer, duration integer, display_name text not null, date text);");
		notifyListeners();
	}

	/**
	 * Reads the current cursor row by PROJECTION index. A date that fails to parse is logged, and
	 * the entry is still returned without a date set here, so one bad row does not stop a query.
	 */
	private CallsLogEntry readEntry(Cursor cursor) {
		CallsLogEntryImpl entry = new CallsLogEntryImpl();
		entry.setId(cursor.getLong(0));
		entry.setNumber(cursor.getString(1));
		entry.setType(cursor.getInt(2));
		entry.setDuration(cursor.getInt(3));
		entry.setDisplayName(cursor.getString(5));
		try {
			LogFacade.debug("CursorDate: cursor.getString(Index_date): "
					+ cursor.getString(4));

			entry.setDate(DateFormatter.parseDateInZone(cursor.getString(4),
					TimeZone.getDefault()));

		} catch (ParseException e) {
			LogFacade.error(e);
		}
		return entry;
	}

	/**
	 * Runs each listener synchronously on the thread that made the change, after the database call
	 * has returned.
	 */
	private void notifyListeners() {
		for (CallLogListener tempListener : listeners) {
			tempListener.onCallLogChanged();
		}
	}

	/* Utility methods */

	private static void addToSystemCallLog(ContentResolver contentResolver,
			SipUri sipUri, int type, int duration, Date date) {
		ContentValues cv = new ContentValues();
		// Nothing is written when the display name is empty. The display name, which may carry the
		// "+" from formatDisplayName, is used both as the system number and as the cached name.
		// The date goes in as epoch milliseconds, and the call is marked new.
		if (!StringUtils.isEmpty(sipUri.getDisplayName())) {
			cv.put(CallLog.Calls.NUMBER, sipUri.getDisplayName());
			cv.put(CallLog.Calls.DATE, date.getTime());
			cv.put(CallLog.Calls.DURATION, duration);
			cv.put(CallLog.Calls.TYPE, toSystemCallType(type));
			cv.put(CallLog.Calls.NEW, 1);
			cv.put(CallLog.Calls.CACHED_NAME, sipUri.getDisplayName());
			contentResolver.insert(CallLog.Calls.CONTENT_URI, cv);
		}
	}

	// Types 0 and 2 get a leading "+" unless the number is internal or already has one
	private static String formatDisplayName(SipUri sipUri, int type) {
		// For example, a type 0 call with display name "4412" becomes "+4412" when isAlphaAddress
		// reports false for it. A type 1 call keeps "4412", and a name already starting with "+"
		// is left as is.
		String displayName = sipUri.getDisplayName();
		if ((type == 0 || type == 2)
				&& !SipContactsSynchronizationManager.isAlphaAddress(displayName)
				&& !displayName.startsWith("+"))
			displayName = "+" + displayName;
		return displayName;
	}

	/**
	 * Maps 0 to incoming, 1 and 3 to outgoing, and 2 and every other value to missed.
	 */
	private static int toSystemCallType(int type) {
		switch (type) {
		case 0:
			return CallLog.Calls.INCOMING_TYPE;
		case 1:
		case 3:
			return CallLog.Calls.OUTGOING_TYPE;
		case 2:
			return CallLog.Calls.MISSED_TYPE;
		default:
			return CallLog.Calls.MISSED_TYPE;
		}
	}
}
