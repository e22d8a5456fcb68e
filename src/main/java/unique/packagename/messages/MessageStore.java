/*
 * Base for SQLite-backed message tables; each subclass supplies the table name, a chat type id and
 * a protocol prefix. Messages are written from Message objects by insert and update and read back
 * through queryMessages and cursorToMessage, which depend on the column order in columns. Contacts
 * are matched by address in both bare and prefixed form, so rows saved either way end up in one
 * conversation. Dates are kept as text in one fixed format that sorts in time order.
 */
package unique.packagename.messages;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvatra.messages.Message;
import com.jalvatra.messages.MessagesThread;
import com.jalvatra.util.LogFacade;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import unique.packagename.DatabaseHelper;
import unique.packagename.util.ThreadLocalDateFormat;

public abstract class MessageStore {

    /**
     * Order is fixed: cursorToMessage reads by position, 0 for id through 8 for delivery_conf_id,
     * so adding or moving a name here means changing those indices too.
     */
    protected final static String columns[] = {
            "id",
            "address",
            "login",
            "body",
            "status",
            "date",
            "folder",
            "att_type",
            "delivery_conf_id"
    };

    /**
     * Zero-padded with the largest unit first, so comparing the stored strings orders them by
     * time; the "date asc" and "max(date) desc" clauses depend on that.
     */
    private final ThreadLocalDateFormat dateFormat = new ThreadLocalDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Taken from DatabaseHelper when each store is constructed.
     */
    protected SQLiteDatabase database = DatabaseHelper.getDatabase();

    protected MessageStore() {}

    protected abstract String getTableName();
    protected abstract int getTypeId();
    protected abstract String getProtocol();

    /**
     * Example with protocol "xmpp": "xmpp:bob@h" becomes "bob@h", and "bob@h" is returned
     * unchanged.
     */
    protected String stripProtocol(String address) {
        String nonSip = getProtocol() + ":";
        return address.startsWith(nonSip) ? address.substring(nonSip.length()) : address;
    }

    /**
     * Inverse of stripProtocol: "bob@h" becomes "xmpp:bob@h", and an address that already has the
     * prefix is returned as is.
     */
    protected String addProtocol(String address) {
        String prefix = getProtocol() + ":";
        return address.startsWith(prefix) ? address : String.format("%s%s", prefix, address);
    }
    /**
     * Inserts a message to a database.
     * @return message object with updated id
     */
    public Message insert(Message message) {
        ContentValues values = new ContentValues();
        values.put("address", message.getAddress());
        values.put("login", message.getLogin());
        values.put("body", message.getBody());
        values.put("status", message.getStatus());
        values.put("date", dateFormat.format(message.getDate()));
        values.put("att_type", message.getAttachmentType());
        values.put("delivery_conf_id", message.getVippieConfirmationId());

        // SQLiteDatabase.insert returns the new row id, or -1 on error, and that value is set on
        // the message either way.
        long id = database.insert(getTableName(), null, values);
        message.setId(id);

        return message;

    }

    /**
     * Updates a message.
     * @return number of modified rows
     */
    public int update(Message message) {

        // A null message updates nothing and returns 0. The date is not among the updated values,
        // so a row keeps its first stored date.
        if(message != null) {
            ContentValues values = new ContentValues();
            values.put("address", message.getAddress());
            values.put("login", message.getLogin());
            values.put("body", message.getBody());
            values.put("status", message.getStatus());
            values.put("att_type", message.getAttachmentType());
            values.put("delivery_conf_id", message.getVippieConfirmationId());

            return database.update(
                    getTableName(),
                    values,
                    "id = ?",
                    new String[] { String.valueOf(message.getId()) });
        }

        return 0;
    }

    /**
     * Finds all messages to/from given contact.
     */
    public Vector<Message> findByContact(String contact) {
        // Both forms of the address are bound, so "bob@h" finds rows stored as "bob@h" and as
        // "xmpp:bob@h".
        return queryMessages(String.format("%s = ? OR %s = ?", "address", "address"), new String[] { stripProtocol(contact), addProtocol(contact) });
    }

    /**
     * Delete a message based its id.
     */
    public void deleteById(long id) {
        String whereClause = "id = ?";
        String[] whereArgs = new String[] { String.valueOf(id) };

       database.delete(getTableName(), whereClause, whereArgs);
    }

    /**
     * Deletes whole message thread.
     */
    public void deleteThread(MessagesThread thread) {
        // Deletes every row stored under either form of the thread's address; a null address
        // deletes nothing.
        String address = thread.getAddress();
        if(address != null) {
            String whereClause = String.format("%s = ? OR %s = ?", "address", "address");
            String[] whereArgs = new String[] { stripProtocol(address), addProtocol(address) } ;
            database.delete(getTableName(), whereClause, whereArgs);
        }
    }

    public void deleteMessage(Message message) {
        String address = message.getAddress();
        if(address != null) {
            String whereClause = String.format("%s = ? OR %s = ?", "address", "address");
            String[] whereArgs = new String[] { stripProtocol(address), addProtocol(address) } ;
            database.delete(getTableName(), whereClause, whereArgs);
        }
    }

    /**
     * Finds all message threads in the database.
     */
    public Vector<MessagesThread> getThreads() {
        long start = System.currentTimeMillis();
        // Returns one row per address, ordered by each address's newest date first. Each thread is
        // then loaded with a separate findByContact query.
        Cursor c = database.query(
                true,
                getTableName(),
                columns,
                null,
                null,
                "address",
                null,
                "max(date) desc",
                null);

        Vector<MessagesThread> threads = new Vector<MessagesThread>(c.getCount());
        // Grouping is on the raw address, so "bob@h" and "xmpp:bob@h" come back as two rows.
        // Stripping before adding to seen keeps only the first, which has the newer date, and its
        // findByContact call already loads rows of both forms.
        Set<String> seen = new HashSet<String>();
        while(c.moveToNext()) {
            String address = c.getString(1);
            if(address != null && seen.add(stripProtocol(address)))
                threads.add(new MessagesThread(findByContact(address), getTypeId()));
        }
        c.close();
        LogFacade.info("DbMessageRepository: fetching threads took: " + (System.currentTimeMillis() - start) + "ms");
        return threads;
    }

    public Message findByDeliveryId(String deliveryId) {

        Message message = null;
        // LIKE makes % and _ in the id act as wildcards. Only the first returned row is used, and
        // null is returned when none matches.
        Cursor c = database.query(
                true,
                getTableName(),
                columns,
                "delivery_conf_id LIKE ?",
                new String[] { deliveryId },
                null,
                null,
                null,
                null);


        if(c.moveToFirst()) {
            message = cursorToMessage(c);
        }
        c.close();

        return message;
    }

    protected Vector<Message> queryMessages(String selection, String[] selectionArgs) {
        long start = System.currentTimeMillis();
        // Rows come back oldest first, ordered by the stored date text.
        Cursor c = database.query(
                true,
                getTableName(),
                columns,
                selection,
                selectionArgs,
                null,
                null,
                "date asc",
                null);

        Vector<Message> msgs = new Vector<Message>(c.getCount());
        while(c.moveToNext()) {
            msgs.add(cursorToMessage(c));
        }
        c.close();
        LogFacade.verbose(String.format("DbMessageRepository: fetching %s : %s - %d ms", selection, Arrays.toString(selectionArgs), (System.currentTimeMillis() - start)));
        return msgs;
    }

    // column positions follow the order of the columns array
    private Message cursorToMessage(Cursor c) {
        Date date = null;
        try {
            // A missing or unparsable date is logged and leaves the message with a null date
            // instead of failing the whole query.
            date = dateFormat.parse(c.getString(5));
        } catch (Exception e) {
            LogFacade.error(e);
        }

        // Status comes from column 4 and folder from column 6, placed in the constructor's own
        // argument order rather than in column order.
        return (new OutgoingMessage(
                    c.getLong(0),
                    getTypeId(),
                    c.getString(1),
                    c.getString(2),
                    c.getString(3),
                    date,
                    c.getInt(4),
                    c.getString(6),
                    c.getInt(7),
                    c.getString(8)
                ));
    }


}
