/*
 * Serves the system contacts authority from an in-memory SQLite database so the app's contact
 * queries run under Robolectric. A raw_contacts insert adds a contacts row with a generated lookup
 * key. A data insert adds a data row, and one of the structured-name type also sets the contact's
 * display name. Queries map the URI path to one of two views and add the path's own filter to the
 * caller's selection. View c lists contacts with a computed has_phone_number, and view d joins
 * data rows with their contact's lookup key and name. Update and delete change nothing and return
 * 0.
 */
package unique.packagename.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's contacts provider for the tests (Robolectric has none): one raw contact per
 * contact, kept in an in-memory SQLite database, answering the URIs the app queries
 * (contacts, contacts/#, contacts/lookup/key, data, data/phones, phone_lookup/number) and the
 * raw_contacts/data inserts of an applyBatch.
 */
public class PhonebookProvider extends ContentProvider {

    /**
     * Created in onCreate, so each install() starts from an empty phone book.
     */
    private SQLiteDatabase db;

    /** Registers a fresh, empty phone book under the contacts authority. */
    public static PhonebookProvider install() {
        // The provider instance Robolectric registers, so add() on it goes through the content
        // resolver back to its own database.
        return Robolectric.setupContentProvider(PhonebookProvider.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with one mobile number through the content resolver, as the system does. */
    public long add(String name, String number) {
        // Empty values are enough, as insert builds the contacts row and its lookup key from the
        // raw_contacts path alone.
        Uri raw = getContext().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        long id = ContentUris.parseId(raw);
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        getContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        // The values are reused, and Phone.NUMBER and StructuredName.DISPLAY_NAME are both the
        // data1 column, so the number replaces the name in the phone row.
        v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        v.put(Phone.NUMBER, number);
        v.put(Phone.TYPE, Phone.TYPE_MOBILE);
        getContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        return id;
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that lives as long as this provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, data5 TEXT, data6 TEXT)");
        // has_phone_number is computed on each query as 1 or 0 by EXISTS over the contact's phone
        // data rows.
        db.execSQL("CREATE VIEW c AS SELECT _id, display_name, lookup, EXISTS (SELECT 1 FROM data"
                + " WHERE contact_id = contacts._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE
                + "') AS has_phone_number FROM contacts");
        // Data rows gain their contact's lookup key and display name, so phone lists and lookups
        // can filter and show them without a second query.
        db.execSQL("CREATE VIEW d AS SELECT data.*, contacts.lookup AS lookup, contacts.display_name"
                + " AS display_name FROM data JOIN contacts ON contacts._id = data.contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> p = uri.getPathSegments();
        // Any path not starting with "contacts" reads the data view, including data, data/phones
        // and phone_lookup.
        String table = "contacts".equals(p.get(0)) ? "c" : "d";
        String where = null;
        String[] whereArgs = null;
        if (p.size() == 2 && "contacts".equals(p.get(0))) {
            where = "_id = ?";
            // contacts/7 becomes "_id = ?" with argument "7".
            whereArgs = new String[] { p.get(1) };
        } else if (p.size() == 3 && "lookup".equals(p.get(1))) {
            where = "lookup = ?";
            // contacts/lookup/key3 becomes "lookup = ?" with argument "key3".
            whereArgs = new String[] { p.get(2) };
        } else if ("phones".equals(p.get(p.size() - 1))) {
            where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
        } else if ("phone_lookup".equals(p.get(0))) {
            where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' AND data1 = ?";
            // The number is compared exactly with data1, so "+48 600 111 222" matches only with
            // the same spaces; with no number segment it compares against "".
            whereArgs = new String[] { p.size() > 1 ? p.get(1) : "" };
        }
        if (selection != null) {
            where = where == null ? selection : where + " AND (" + selection + ")";
            // The path's arguments go first because its "?" comes before the caller's selection in
            // the joined clause.
            whereArgs = join(whereArgs, args);
        } else if (whereArgs == null) {
            // With neither a path filter nor a selection, the caller's arguments pass through
            // unchanged.
            whereArgs = args;
        }
        // COLLATE LOCALIZED is stripped from the sort, so the order uses the default collation.
        String order = sort == null ? null : sort.replace("COLLATE LOCALIZED", "");
        return db.query(table, projection, where, whereArgs, null, null, order);
    }

    private static String[] join(String[] a, String[] b) {
        if (a == null || b == null) {
            // Returns whichever array is non-null, or null when both are.
            return a == null ? b : a;
        }
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        if ("raw_contacts".equals(uri.getPathSegments().get(0))) {
            // Naming "lookup" as the null column lets the empty values insert a row; the key is
            // then set from the new id, e.g. id 3 gives "key3".
            id = db.insert("contacts", "lookup", new ContentValues());
            ContentValues key = new ContentValues();
            key.put("lookup", "key" + id);
            db.update("contacts", key, "_id = ?", new String[] { String.valueOf(id) });
        } else {
            ContentValues row = new ContentValues(values);
            // One raw contact is one contact here, so RAW_CONTACT_ID is stored as contact_id.
            row.put("contact_id", row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
            row.remove(ContactsContract.Data.RAW_CONTACT_ID);
            id = db.insert("data", null, row);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
                ContentValues name = new ContentValues();
                name.put("display_name", values.getAsString(StructuredName.DISPLAY_NAME));
                db.update("contacts", name, "_id = ?", new String[] { row.getAsString("contact_id") });
            }
        }
        // Every insert notifies the contacts URI, so observers of the contact list reload.
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        // The new row id is appended to the insert URI, which add() parses as the contact id.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
