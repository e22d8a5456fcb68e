package unique.packagename.sip;

import com.jalvatra.sip.SipCall.SipCallException;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;

import java.util.Timer;
import java.util.TimerTask;

import unique.packagename.VippieApplication;

/**
 * Accepting places a new call to user "9999" on the same host, carrying the park target. If the
 * call is not accepted within 30 seconds, hangUp() runs.
 */
public class ParkingSipCall extends SipCall {

	private String parkTarget;
	private Timer timeoutTimer;

	public ParkingSipCall(SipUri remoteUri, int type, String target,
			boolean aIsVideoCall) {
		super(remoteUri, type, aIsVideoCall);
		parkTarget = target;
		// Type 0 starts in pjsip state 2, which toCallState maps to 1.
		if (type == 0) {
			applyState(2);
		}
		startTimeout();
	}

	private class ParkingTimeoutTask extends TimerTask {
		@Override
		public void run() {
			try {
				// Runs on the Timer thread; errors are only logged.
				hangUp();
			} catch (SipCallException ex) {
				LogFacade.error(ex);
			}
		}
	}

	// ends the call if it is not accepted within 30 seconds
	private void startTimeout() {
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new ParkingTimeoutTask(), 30000L);
	}

	private void cancelTimeout() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	@Override
	public void hangUp() throws SipCallException {
		super.hangUp();
		LogFacade.debug("ParkingSipCall end");
		VippieApplication.getSipManager().getCallHolder().setIncomingCall(null);
		VippieApplication.getSipManager().getCallHolder().setParkedCall(null);
		// cancelTimeout is a no-op once the timer is gone, so the timer task calling hangUp() ends
		// here.
		cancelTimeout();
	}

	@Override
	public void accept(boolean isAudioOnly) throws SipCallException {

		// Cancelled first so the timer cannot end the call while it is being accepted.
		cancelTimeout();

		LogFacade.debug("ParkingSipCall accept");
		VippieApplication.getSipManager().getCallHolder().setIncomingCall(null);
		VippieApplication.getSipManager().getCallHolder().setParkedCall(null);

		int id = -1;
		try {
			LogFacade
					.debug("ParkingSipCall: what is null ?: getUri().getUriStringWithScheme(): "
							+ getSipUri().getUriStringWithScheme()
							+ " getService() " + getSipService());

			SipUri originalUri = getSipUri();
			// Keeps the host, display name and params of the parked URI and replaces only the
			// user.
			SipUri uri = SipUri.create("9999", originalUri.getHost(),
					originalUri.getDisplayName(), originalUri.getParams());

			id = getSipService().makeCallToParking(uri.getUriStringWithScheme(),
					isAudioOnly, parkTarget);
			setCallId(id);
		} catch (Exception e) {
			throw new SipCallException(e);
		}

		if (id < 0) {
			throw new SipCallException("PJSipCall: id < 0");
		}
	}

	@Override
	protected boolean canSwitchVideo() {
		return true;
	}

	@Override
	public String toString() {
		return String.format("ParkingCall uri:%s id: %d state: %d",
				getSipUri(), getCallId(), getState());

	}

}
