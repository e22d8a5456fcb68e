/*
 * A MessageStore variant that keys conversations by the login column instead of the address.
 * Contact lookup, thread deletion and thread listing all filter or group on login, and each listed
 * thread is filled through the overridden findByContact, so all messages in one listed thread
 * share one login.
 */
package unique.packagename.messages;

import android.database.Cursor;

import com.jalvatra.messages.Message;
import com.jalvatra.messages.MessagesThread;
import com.jalvatra.util.LogFacade;

import java.util.Vector;

public abstract class LoginMessageStore extends MessageStore {

    @Override
    public Vector<Message> findByContact(String contact) {
        // The contact argument is compared as is with login; unlike the base version, no protocol
        // prefix is added or stripped.
        return queryMessages(String.format("%s = ?", "login"), new String[] { contact });
    }

    @Override
    public void deleteThread(MessagesThread thread) {
        // The login comes from the thread's last message; every row with that login is deleted,
        // and nothing is deleted when it is null.
        String login = thread.getLastMessage().getLogin();
        if(login != null) {
            String whereClause = String.format("%s = ?", "login");
            String[] whereArgs = new String[] { login } ;
            database.delete(getTableName(), whereClause, whereArgs);
        }
    }

    @Override
    public void deleteMessage(Message message) {
        String login = message.getLogin();
        if(login != null) {
            String whereClause = String.format("%s = ?", "login");
            String[] whereArgs = new String[] { login } ;
            database.delete(getTableName(), whereClause, whereArgs);
        }
    }

    @Override
    public Vector<MessagesThread> getThreads() {
        long start = System.currentTimeMillis();
        // Distinct rows grouped by login, newest conversation first by the greatest stored date
        // string in each group.
        Cursor c = database.query(
                true,
                getTableName(),
                columns,
                null,
                null,
                "login",
                null,
                "max(date) desc",
                null);

        Vector<MessagesThread> threads = new Vector<MessagesThread>(c.getCount());
        while(c.moveToNext()) {
            // column 2 is "login"
            String login = c.getString(2);
            // Rows whose login is null are skipped and form no thread here.
            if(login != null)
                threads.add(new MessagesThread(findByContact(login), getTypeId()));
        }
        c.close();
        LogFacade.info("DbMessageRepository: fetching threads took: " + (System.currentTimeMillis() - start) + "ms");
        return threads;
    }

}
