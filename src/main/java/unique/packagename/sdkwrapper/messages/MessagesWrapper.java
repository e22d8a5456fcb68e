/*
 * Implements the messaging interface by forwarding each call to the message store from
 * VippieApplication.getMessageStore() or to static VippieApplication helpers, and keeps no message
 * data of its own. Its only state is a map from caller listeners to the store listeners built for
 * them. That map is what ties registerListener to unregisterListener.
 */
package unique.packagename.sdkwrapper.messages;

import android.content.Context;

import com.jalvatra.messages.Message;
import com.jalvatra.messages.MessageStore;
import com.jalvatra.messages.MessagesThread;
import com.jalvatra.util.Uri;

import java.util.HashMap;
import java.util.Vector;

import unique.packagename.VippieApplication;

public class MessagesWrapper implements IMessagesWrapper {

    /**
     * Keyed through the caller listener's equals and hashCode; each value is the adapter that was
     * actually added to the store, and removal needs that exact object.
     */
    private HashMap<IMessagesRepositoryListener, MessageStore.MessageListener> listenerMap = new HashMap<>();

    @Override
    public void smsFree(Context context, Uri uri) {
        VippieApplication.handleNumber(context, uri, 2);
    }

    @Override
    public void smsPaid(Context context, Uri uri) {
        VippieApplication.sendMessageWithLogin(context, uri);
    }

    @Override
    public void registerListener(final IMessagesRepositoryListener listener) {
        // Adapter that passes both store events to the caller's listener unchanged.
        MessageStore.MessageListener messageListener = new MessageStore.MessageListener() {
            @Override
            public void onMessageRepositoryChanged(int arg0) {
                listener.onMessageRepositoryChanged(arg0);
            }

            @Override
            public void onMessageChanged(Message msg) {
                listener.onMessageChanged(msg);
            }
        };
        // Registering the same listener again replaces its stored adapter, so unregisterListener
        // removes only the newest one from the store.
        listenerMap.put(listener, messageListener);
        VippieApplication.getMessageStore().addMessageListener(messageListener);
    }

    @Override
    public void unregisterListener(IMessagesRepositoryListener listener) {
        MessageStore.MessageListener messageListener = listenerMap.get(listener);
        // A listener that was never registered, or was already removed, finds no adapter, and the
        // call does nothing.
        if (messageListener != null) {
            listenerMap.remove(listener);
            VippieApplication.getMessageStore().removeMessageListener(messageListener);
        }
    }

    @Override
    public void modify(Message msg) {
        VippieApplication.getMessageStore().deleteMessage(msg);
    }

    @Override
    public Vector<Message> fetch(String number) {
        return VippieApplication.getMessageStore().getMessages(0, number);
    }

    @Override
    public void remove(long id) {
        VippieApplication.getMessageStore().updateMessageId(0, id);
    }

    @Override
    public void remove(Message msg) {
        VippieApplication.getMessageStore().updateMessage(0, msg);
    }

    @Override
    public void remove(MessagesThread messagesThread) {
        VippieApplication.getMessageStore().updateThread(0, messagesThread);
    }

    @Override
    public Vector<MessagesThread> fetchThreads() {
        return VippieApplication.getMessageStore().getThreads(0);
    }

    @Override
    public boolean isWaitingForConfirmation(Message msg) {
        return VippieApplication.getMessageStore().hasMessage(msg);
    }


}
