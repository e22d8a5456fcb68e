/*
 * Query interface for a call's state, direction, media, ringing and conference flags, plus
 * status-icon hooks.
 */
package com.jalvatra.sip;

import com.jalvatra.media.audio.callstatus.CallStatusIcons;

public interface SipCall {

	/**
	 * A checked exception; Conference throws it without a message, both for unsupported operations
	 * and for member failures.
	 */
	public static class SipCallException extends Exception {

		public SipCallException() {}

		public SipCallException(String message) {
			super(message);
		}

		public SipCallException(Throwable cause) {
			super(cause);
		}
	}

	int getState();

	int getCallId();

	int getDirection();

	boolean isVideoCall();

	int getMediaState();

	boolean isVideoCapable();

	boolean isRingingFlag();

	boolean wasConfirmed();

	boolean isInConference();

	long getConnectTime();

	String describe();

	SipUri getSipUri();

	boolean isConfirmed();

	boolean isEnded();

	boolean isOutgoing();

	boolean isIncoming();

	boolean isConference();

	int getStatusCode();

	void updateStatusIcons(CallStatusIcons icons);

	boolean isSupported();

	void refreshStatusIcons(CallStatusIcons icons);

	boolean isOnHold();
}
