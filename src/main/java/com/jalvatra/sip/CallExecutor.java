/*
 * Contract for ending calls, posting work and checking which thread is running.
 */
package com.jalvatra.sip;

public interface CallExecutor {
	void endCall(SipCall call);

	void post(Runnable r);

	void checkMainThread(final String code);
}
