package unique.packagename.sip;

/**
 * Holds the call currently ringing in and the call parked on the server; a parked call clears
 * both once it is answered or ended.
 */
public class CallHolder {
	private SipCall incomingCall;
	private SipCall parkedCall;

	public synchronized void setIncomingCall(SipCall call) {
		incomingCall = call;
	}

	public synchronized void setParkedCall(SipCall call) {
		parkedCall = call;
	}
}
