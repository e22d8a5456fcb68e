/*
 * Handles one incoming instant message for a SIP manager.
 */
package com.jalvatra.sip;

public interface ContentHandler {
	public void handle(final ISipManager mListener,
			final MessageManager.InstantMessage mMessage);
}
