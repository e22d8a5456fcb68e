/*
 * Keeps at most one call listener on the SIP controller and one message listener on the message
 * manager, swapping the attached one out on each set.
 */
package unique.packagename.sip;

import com.jalvatra.sip.MessageManager;
import com.jalvatra.sip.SipController;
import com.jalvatra.sip.SipController.SipControllerListener;

/**
 * Holds one call listener and one message listener for a screen: setting one detaches the one
 * set before, and null only detaches.
 */
public class EventDispatcher {
	private final SipController sipController;
	private final MessageManager messageManager;
	private SipControllerListener callListener;
	private SipMessageListener messageListener;

	public EventDispatcher(SipController sipController, MessageManager messageManager) {
		this.sipController = sipController;
		this.messageManager = messageManager;
	}

	public synchronized void setCallListener(SipControllerListener listener) {
		// The old listener is detached before the new one is stored, so passing the same listener
		// again removes and then re-adds it; synchronized keeps two concurrent swaps from leaving
		// both attached.
		if (callListener != null) {
			sipController.removeListener(callListener);
		}
		callListener = listener;
		if (listener != null) {
			sipController.addListener(listener);
		}
	}

	public synchronized void setMessageListener(SipMessageListener listener) {
		if (messageListener != null) {
			messageManager.removeListener(messageListener);
		}
		messageListener = listener;
		if (listener != null) {
			messageManager.addListener(listener);
		}
	}
}
