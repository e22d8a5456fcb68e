/*
 * Contract for call control. Callers place, accept, end, hold, transfer and send DTMF on calls,
 * switch video and build or end conferences, and failures are reported as SipControllerException.
 * Registered listeners receive call lifecycle, video, active-call, transfer, conference and DTMF
 * events.
 */
package com.jalvatra.sip;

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
		public void onOutgoingCall(SipCall call);
		public void onIncomingCall(SipCall call);
		public void onCallRinging(SipCall call);
		public void onCallConfirmed(SipCall call);
		public void onCallEnded(SipCall call);
		public void onCallVideoMediaStateChanged(SipCall call, int newState);
		
		public void onCallRemoteVideoOffer(SipCall call);

		public void onActiveCallChanged(SipCall call);
		/**
		 * One of two onCallTransfer overloads; this one receives two calls, and implementers must
		 * also provide the call-and-URI form below.
		 */
		public void onCallTransfer(SipCall call0, SipCall call1);
		public void onConferenceStart(Conference conference);
		public void onConferenceEnd(Conference conference);
		public void onCalls(SipCall[] calls, SipCall call);
		
		public void onCallDTMF(SipCall call, String existed);

		/**
		 * The overload that receives the transfer target as a URI instead of a second call.
		 */
		public void onCallTransfer(SipCall call, SipUri target);
	}
	
	public void addListener(SipControllerListener listener);
	public void removeListener(SipControllerListener listener);
	public void makeCall(SipUri remoteUri, boolean withVideo) throws SipControllerException;
	public void acceptCall(SipCall call, boolean withVideo) throws SipControllerException;
	public String getCallInfo(SipCall call);
	public void endCall(SipCall call) throws SipControllerException;
	public void setCallHold(SipCall call, boolean hold) throws SipControllerException;
	public void setActiveCall(SipCall call) throws SipControllerException;
	public void sendDtmf(SipCall call, String value) throws SipControllerException;
	public void setVideo(SipCall call) throws SipControllerException;
	public void transferCall(SipCall call, SipUri target) throws SipControllerException;
	public void makeConference() throws SipControllerException;
	public void endConference(Conference conference) throws SipControllerException;
	public void syncListener(SipControllerListener listener) throws SipControllerException;
	/**
	 * Takes the concrete AbstractSipCall rather than the SipCall interface used by the other
	 * methods.
	 */
	public void handleIncomingCall(AbstractSipCall call) throws SipControllerException;
}
