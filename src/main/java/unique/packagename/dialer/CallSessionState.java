/*
 * Stores the current call list, the active call and an on/off flag; setCallState swaps both call
 * references at once, while activate and deactivate only flip the flag.
 */
package unique.packagename.dialer;

import android.content.Intent;

import com.jalvatra.sip.SipCall;

public class CallSessionState {

	/**
	 * Empty, not null, before the first setCallState.
	 */
	private SipCall[] calls = new SipCall[0];
	private SipCall activeCall;
	
	private boolean active;
	
	public void activate() {
		this.active = true;
	}
	
	public void deactivate() {
		this.active = false;
	}
	
	public void reset(){
	}
	
	public boolean isActive() {
		return active;
	}
	
	public SipCall[] getCalls() {
		return calls;
	}

	public SipCall getActiveCall() {
		return activeCall;
	}
	
	public void setCallState(SipCall[] calls, SipCall activeCall) {
		this.calls = calls;
		this.activeCall = activeCall;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
