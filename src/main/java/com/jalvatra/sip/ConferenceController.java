/*
 * Contract for starting and stopping a conference controller, with listeners told of state
 * changes, readiness and end.
 */
package com.jalvatra.sip;

public interface ConferenceController {

	public interface ConferenceListener {

		void onStateChanged(final int oldState, final int newState);

		void onConferenceReady(ConferenceController abstractSipManager);

		void onConferenceEnded();
	}

	void addListener(ConferenceListener listener);

	void removeListener(ConferenceListener listener);

	void start();

	void stop();
}
