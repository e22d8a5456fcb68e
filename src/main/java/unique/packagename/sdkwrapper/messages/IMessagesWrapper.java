/*
 * Defines the messaging operations the app relies on: starting a free or a paid SMS for an
 * address, listening for message store changes, and fetching, changing and removing messages and
 * threads. MessagesWrapper implements it on top of the application's shared message store.
 */
package unique.packagename.sdkwrapper.messages;

import android.content.Context;

import com.jalvatra.messages.Message;
import com.jalvatra.messages.MessagesThread;
import com.jalvatra.util.Uri;

import java.util.Vector;

public interface IMessagesWrapper {

    public void smsFree(Context context, Uri uri);

    public void smsPaid(Context context, Uri uri);

    public void registerListener(IMessagesRepositoryListener listener);

    public void unregisterListener(IMessagesRepositoryListener listener);

    public void modify(Message message);

    public Vector<Message> fetch(String number);

    public void remove(long id);

    public void remove(Message message);

    public void remove(MessagesThread message);


    public Vector<MessagesThread> fetchThreads();

    public boolean isWaitingForConfirmation(Message message);
}
