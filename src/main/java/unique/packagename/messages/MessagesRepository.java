/*
 * Keeps messages for two protocols behind one MessageStore: type 0 goes to a SipMessageStore and
 * type 1 to an XmppMessageStore. Any other type gets null or no action. Changes that go through
 * are reported to the registered listeners. Inserts and removals call onMessageRepositoryChanged
 * with the type, and in-place updates call onMessageChanged with the message. Messages saved as
 * transmissions are also held by confirmation id until addMessage receives their confirmation and
 * writes the sent state back. Most store access runs synchronized on the instance, and getInstance
 * hands out one shared instance.
 */
package unique.packagename.messages;

import android.content.Context;

import com.jalvatra.messages.Message;
import com.jalvatra.messages.MessageStore;
import com.jalvatra.messages.MessagesThread;
import com.jalvatra.util.LogFacade;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.VippieApplication;

/**
 * Storage for SIP and XMPP messages, notifying registered listeners of changes.
 *
 */
public class MessagesRepository implements MessageStore {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static MessagesRepository instance;

	/**
	 * A CopyOnWriteArraySet, so each notify loop iterates a snapshot. A listener may add or remove
	 * itself from another thread, or inside its own callback, while a notification is running.
	 * Adding the same listener twice keeps one entry.
	 */
	private Set<MessageListener> listeners;
	private SipMessageStore sipStore;
	private XmppMessageStore otherStore;

	/**
	 * Maps a confirmation id to a message saved as a transmission that is still awaiting
	 * confirmation. It is accessed only while holding the lock on this.
	 */
	private final HashMap<String, Message> pendingMessages = new HashMap<String, Message>();
	
	protected MessagesRepository(Context context) {
		sipStore = new SipMessageStore();
		otherStore = new XmppMessageStore();

		listeners = new CopyOnWriteArraySet<MessageListener>();
	}

	/**
	 * Creates the instance lazily under the class lock, using the application context.
	 */
	public static MessageStore getInstance() {
		synchronized(MessagesRepository.class) {
			if (instance == null) {
				instance = new MessagesRepository(VippieApplication.getContext());
			}
		}

		return instance;
	}

	@Override
	public void addMessageListener(MessageListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeMessageListener(MessageListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Picks the store by message type; an unknown type returns null without storing or notifying.
	 * A negative id from insert counts as failure, so nothing is kept as pending and no listener
	 * is told. Example: a type 1 transmission inserted with id 5 is kept as pending under its
	 * confirmation id, and listeners then get onMessageRepositoryChanged(1).
	 */
	@Override
	public synchronized Message saveMessage(Message message, boolean isTransmission) {
		ProtocolMessageStore protocolStore = null;
		switch (message.getType()) {
		case 0:
			protocolStore = sipStore;
			break;
		case 1:
			protocolStore = otherStore;
			break;
		}

		Message newMessage = null;
		if (protocolStore != null) {
			newMessage = protocolStore.insert(message);
			if (newMessage.getId() >= 0) {
				if (isTransmission) {
					// Keyed by confirmation id so addMessage can find it later; a second message
					// with the same confirmation id replaces the first.
					storePending(newMessage);
				}

				notifyRepositoryChanged(newMessage.getType());
			}
		}

		return newMessage;
	}

	/**
	 * Writes the current state of an existing message back to its type's store through update. A
	 * null message or an unknown type is ignored.
	 */
	@Override
	public synchronized void deleteMessage(Message message) {
		if (message == null) {
			return;
		}

		switch (message.getType()) {
		case 0:
			sipStore.update(message);
			// An update sends onMessageChanged, not onMessageRepositoryChanged, so thread lists do
			// not reload from this.
			notifyMessageChanged(message);
			break;

		case 1:
			otherStore.update(message);
			notifyMessageChanged(message);
			break;

		}
	}

	/**
	 * Returns the messages for one contact address from the type's store, or null for an unknown
	 * type.
	 */
	@Override
	public synchronized Vector<Message> getMessages(int type, String destination) {
		Vector<Message> list = null;

		switch (type) {
		case 0:
			list = sipStore.findByContact(destination);
			break;
		case 1:
			list = otherStore.findByContact(destination);
			break;
		}

		return list;
	}

	/**
	 * Removes the message with this id from the type's store, then tells listeners the whole type
	 * changed. Unknown types are ignored.
	 */
	@Override
	public synchronized void updateMessageId(int type, long messageId) {
		switch (type) {
		case 0:
			sipStore.deleteById(messageId);
			notifyRepositoryChanged(0);
			break;

		case 1:
			otherStore.deleteById(messageId);
			notifyRepositoryChanged(1);
			break;

		}
	}

	/**
	 * Removes a whole thread from the type's store and reports a repository change.
	 * MsgThreadsActivity calls this for its delete menu entry.
	 */
	@Override
	public synchronized void updateThread(int type, MessagesThread thread) {
		switch (type) {
		case 0:
			sipStore.deleteThread(thread);
			notifyRepositoryChanged(0);
			break;

		case 1:
			otherStore.deleteThread(thread);
			notifyRepositoryChanged(1);
			break;

		}
	}

	/**
	 * Removes one message from the type's store and reports a repository change for that type.
	 */
	@Override
	public synchronized void updateMessage(int type, Message message) {
		switch (type) {
		case 0:
			sipStore.deleteMessage(message);
			notifyRepositoryChanged(0);
			break;

		case 1:
			otherStore.deleteMessage(message);
			notifyRepositoryChanged(1);
			break;

		}
	}

	/**
	 * Returns null for an unknown type; callers must check for it.
	 */
	@Override
	public synchronized Vector<MessagesThread> getThreads(int type) {
		Vector<MessagesThread> threadsTmp = null;
		switch (type) {
		case 0:
			threadsTmp = sipStore.getThreads();
			break;

		case 1:
			threadsTmp = otherStore.getThreads();
			break;

		}

		return threadsTmp;
	}

	/**
	 * Synchronized callers invoke this while holding the repository lock. Listener callbacks
	 * therefore run on the caller's thread with that lock held.
	 */
	private void notifyRepositoryChanged(int type) {
		LogFacade.verbose("MessagesRepository: onChange by type " + type);
		for (MessageListener listener : listeners) {
			listener.onMessageRepositoryChanged(type);
		}
	}

	private void notifyMessageChanged(Message message) {
		LogFacade.verbose("MessagesRepository: onChange " + message.toString());
		for (MessageListener listener : listeners) {
			listener.onMessageChanged(message);
		}
	}

	/**
	 * Re-enters the lock already held by saveMessage.
	 */
	private synchronized void storePending(Message message) {
		pendingMessages.put(message.getConfirmationId(), message);
	}

	/**
	 * True only while a transmission is still waiting for its confirmation.
	 */
	@Override
	public synchronized boolean hasMessage(Message message) {
		return pendingMessages.containsKey(message.getConfirmationId());
	}
	
	/**
	 * Takes the pending entry out under the lock, so each confirmation is applied at most once.
	 * The message is then marked sent with the given delivery flag and written back through
	 * deleteMessage, which fires onMessageChanged. A confirmation id that is unknown or already
	 * handled is only logged.
	 */
	@Override
	public void addMessage(String mssgId, String confirmationId, boolean delivered) {
		Message message;
		synchronized (this) {
			message = pendingMessages.remove(confirmationId);
		}
		if (message != null) {
			message.setAsSent(delivered);
			deleteMessage(message);
		} else {
			LogFacade.warning("No message for confirmationId: " + confirmationId);
		}
	}
	
	/**
	 * Searches only the SIP store, by delivery id, with no pending entry needed. The found message
	 * is marked both sent and delivered, then written back and reported through deleteMessage.
	 */
	@Override
	public void deleteThread(String vippieConfirmationId) {
		Message message = sipStore.findByDeliveryId(vippieConfirmationId);
		if (message != null) {
			message.setAsSent(true);
			message.setAsDelivered(true);
			deleteMessage(message);
		} else {
			LogFacade.warning("No message for vippieConfirmationId: " + vippieConfirmationId);
		}
	}
}
