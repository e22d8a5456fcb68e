/*
 * Abstract adapter contract for a conversation: set the contact, replace the messages, append one,
 * and find a message's position by id.
 */
package unique.packagename.messages.widget;

import android.widget.BaseAdapter;

import com.jalvatra.contacts.Contact;
import com.jalvatra.messages.Message;

import java.util.Vector;

public abstract class MessageListAdapter extends BaseAdapter {

    public abstract void setContact(Contact contact);
    public abstract void setMessages(Vector<Message> messages);
    public abstract void addMessage(Message message);
    public abstract int findPosition(Long id);
}
