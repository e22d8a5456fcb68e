/*
 * Hands an instant message to the manager's message manager, which reports it to its listeners as
 * received.
 */
package com.jalvatra.sip;

public class SipMessageForwarder implements ContentHandler {

	public SipMessageForwarder() {
		super();
	}
	
	/* (non-Javadoc)
	 * @see com.jalvatra.sip.ContentHandler#handle(com.jalvatra.sip.ISipManager, com.jalvatra.sip.MessageManager.InstantMessage)
	 */
	@Override
	public void handle(ISipManager manager, MessageManager.InstantMessage message) {
		// The cast throws unless the message manager is an AbstractSipMessageManager.
		AbstractSipMessageManager man = ((AbstractSipMessageManager)manager.getMessageManager());
		man.notifyMessage(message);
	}

}
