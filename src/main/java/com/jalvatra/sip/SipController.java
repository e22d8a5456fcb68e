package com.jalvatra.sip;

/**
 * Every operation that can fail declares the checked SipControllerException. Listeners added here
 * receive the call and conference events below.
 */
public interface SipController {
	
	public static class SipControllerException extends Exception {
		public SipControllerException() {}
		public SipControllerException(String message) {
			super(message);
		}
		public SipControllerException(Throwable cause) {
			super(cause);
		}
	}
	
	public interface SipControllerListener {
		public void onCallCreated(SipCall call);
		public void onCallRinging(SipCall call);
		public void onCallConnected(SipCall call);
		public void onCallDisconnected(SipCall call);
		public void onCallEnded(SipCall call);
		public void onCallStateChanged(SipCall call, int newState);
		
		public void onCallHeld(SipCall call);

		public void onCallTransferred(SipCall call);
		public void onCallsJoined(SipCall call0, SipCall call1);
		public void onConferenceStarted(Conference conference);
		public void onConferenceEnded(Conference conference);
		public void onCallsMerged(SipCall[] calls, SipCall call);
		
		public void onCallDtmf(SipCall call, String existed);

		public void onCallTransferTo(SipCall call, SipUri target);
	}
	
	public void addListener(SipControllerListener listener);
	public void removeListener(SipControllerListener listener);
	public void makeCall(SipUri remoteUri, boolean withVideo) throws SipControllerException;
	public void acceptCall(SipCall call, boolean withVideo) throws SipControllerException;
	public String getCallInfo(SipCall call);
	public void endCall(SipCall call) throws SipControllerException;
	public void setCallHold(SipCall call, boolean hold) throws SipControllerException;
	public void rejectCall(SipCall call);
	public void sendDtmf(SipCall call, String value) throws SipControllerException;
	public void setVideo(SipCall call) throws SipControllerException;
	public void transferCall(SipCall call, SipUri target) throws SipControllerException;
	public void endAllCalls() throws SipControllerException;
	/**
	 * Takes the concrete Conference type rather than a SipCall.
	 */
	public void joinConference(Conference conference) throws SipControllerException;
	public void syncListener(SipControllerListener listener) throws SipControllerException;
	/**
	 * Takes an AbstractSipCall, while the other operations take the SipCall interface.
	 */
	public void releaseCall(AbstractSipCall call) throws SipControllerException;
}
