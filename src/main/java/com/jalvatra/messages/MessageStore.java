/*
 * Declares the storage contract for Message objects: saving, updating and deleting single
 * messages, listing them by type and address, and managing MessagesThread records by type or
 * address. The nested MessageListener receives repository-wide changes keyed by type and changes
 * to a single message.
 */
package com.jalvatra.messages;

import java.util.Vector;

public interface MessageStore {
	public interface MessageListener {
		public void onMessageRepositoryChanged( int type );
		public void onMessageChanged( Message message );
	}

	public void addMessageListener( MessageListener listener );
	public void removeMessageListener( MessageListener listener );
	public Message saveMessage( Message message, boolean bShouldSendingEventBeRegistered );
	public void deleteMessage( Message message );
	public Vector<Message> getMessages( int type, String address );
	public void updateMessageId( int messageId, long dbId );
	public void updateMessage( int messageId, Message message);
	public void updateThread( int type, MessagesThread messagesThread );
	public Vector<MessagesThread> getThreads( int type );
	public void addMessage( String address, String body, boolean outgoing );
	public void deleteThread( String address );
	public boolean hasMessage(Message message);
}
