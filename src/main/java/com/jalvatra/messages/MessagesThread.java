package com.jalvatra.messages;

import java.util.Vector;

public class MessagesThread {
	private static final String DEFAULT_ADDRESS = "Error";
	private Vector <Message> mMessages;
	private String mAddress;
	private int mType;
	private Object mTag;
	private Boolean mContainsUnreadMessages;
	
	/**
	 * The vector is kept by reference. The thread's address is the last message's address, or
	 * "Error" for a null or empty list.
	 */
	public MessagesThread(Vector<Message> messages, int type) {
		mMessages = messages;
		mType = type;
		if(messages != null && messages.size() > 0){
			Message lastMessage = messages.get(messages.size() - 1);
			mAddress = lastMessage.getAddress();
		}
		else{
			mAddress = DEFAULT_ADDRESS;
		}
	}

	public Message getMessage(int index) {
		if(mMessages != null){
			return mMessages.get(index);
		}
		else{
			return null;
		}
	}
	
	public Message getLastMessage(){
		if(mMessages != null){
			return mMessages.get(mMessages.size() - 1);
		}
		else{
			return null;
		}
	}

	public int getMessagesCount(){
		if(mMessages != null){
			return mMessages.size();
		}
		else{
			return 0;
		}
	}
	
	public String getAddress() {
		return mAddress;
	}
	
	public int getType() {
		return mType;
	}
	
	public Object getTag() {
		return mTag;
	}
	
	public void setTag(Object tag) {
		mTag = tag;
	}
	
	/**
	 * The result is computed once and cached. Later read or direction changes are not seen until
	 * getCounterUnreadMessages() refreshes the cache.
	 */
	public boolean containsUnreadMessages(){
		if(mContainsUnreadMessages != null){
			return mContainsUnreadMessages;
		}
		
		int size = mMessages.size();
		boolean containsUnreadMessages = false;
		Message message = null;
		for(int i = size - 1; i >= 0; --i){
			message = mMessages.get(i);

			if((message.getDirection() == Message.DIRECTION_INCOMING) && !message.isRead()){
				containsUnreadMessages = true;
				break;
			}
		}

		mContainsUnreadMessages = containsUnreadMessages;
		return containsUnreadMessages;
	}
	
	/**
	 * Counts the incoming unread messages and rewrites the cached flag from that count.
	 */
	public int getCounterUnreadMessages(){
		boolean containsUnreadMessages = false;
		int size = mMessages.size();
		Message message = null;
		int counter = 0;
		for(int i = size - 1; i >= 0; --i){
			message = mMessages.get(i);

			if((message.getDirection() == Message.DIRECTION_INCOMING) && !message.isRead()){
				containsUnreadMessages = true;
				counter++;
			}
		}

		mContainsUnreadMessages = containsUnreadMessages;
		return counter;
	}
}
