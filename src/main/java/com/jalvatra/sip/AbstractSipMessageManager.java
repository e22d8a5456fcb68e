/*
 * Base for message managers that keeps an ISipManager, set and cleared by subclasses, and a list
 * of message listeners. Sending goes nowhere by itself: sendMessage only reports the message's
 * status to the listeners, and sendRawMessage refuses every request.
 */
package com.jalvatra.sip;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractSipMessageManager implements MessageManager {
	
	private ISipManager manager;
	private List<MessageListener> listeners = new LinkedList<MessageListener>();
	
	protected AbstractSipMessageManager() {
	}
	
	protected void setManager(ISipManager manager) {
		this.manager = manager;
	}
	
	protected void clearManager() {
		manager = null;
	}
	
	protected ISipManager getManager() {
		return manager;
	}

	@Override
	public boolean sendMessage(InstantMessage message, String messageID) {
		// Each listener gets onMessageStatus with the caller's messageID, and the result is always
		// true.
		notifyMessageWithInfo(message, messageID);
		return true;
	}

	/* (non-Javadoc)
	 * @see com.jalvatra.sip.MessageManager#sendRawMessage(java.lang.String, java.lang.String, java.lang.String, com.jalvatra.sip.SipUri)
	 */
	@Override
	public boolean sendRawMessage(String contentType, String text, String messageID, SipUri recipient) {
		// Raw sending is always reported as failed here.
		return false;
	}

	/**
	 * Incoming messages reach listeners through this, for example from SipMessageForwarder.
	 */
	protected void notifyMessage(InstantMessage message) {
		for(MessageListener l : listeners) {
			l.onMessageReceived(this, message);
		}
	}

	protected void notifyMessageWithInfo(InstantMessage message, String messageID) {
		for(MessageListener l : listeners) {
			l.onMessageStatus(this, message, messageID);
		}
	}


}
