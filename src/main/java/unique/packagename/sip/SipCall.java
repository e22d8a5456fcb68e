/*
 * Base call that connects the library call model to the SIP service. Each operation passes this
 * call's id to the service obtained from SipManager and wraps failures in SipCallException. The id
 * starts at -1 until makeCall or a subclass sets it; hangUp and describe treat -1 as no call on
 * the stack. Stack state reaches the object through applyState. applyState keeps the raw invite
 * state in a field and maps it onto the superclass call state, which isIncoming, isEnded and
 * hangUp then read.
 */
package unique.packagename.sip;

import com.jalvatra.media.audio.callstatus.CallStatusIconProvider;
import com.jalvatra.media.audio.callstatus.CallStatusIcons;
import com.jalvatra.sip.AbstractSipCall;
import com.jalvatra.sip.SipCall.SipCallException;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;

import unique.packagename.VippieApplication;
import unique.packagename.service.ISipService;

/**
 * This class is the base call for both incoming and outcoming calls.
 * 
 */
public class SipCall extends AbstractSipCall {

	/**
	 * Raw invite-session value (0–6) last passed to applyState; it is kept apart from getState(),
	 * which holds the mapped call state.
	 */
	protected int state;

	protected SipCall(SipUri remoteUri, int type, boolean aIsVideoCall) {
		super(type);
		// start with an invalid id since the call doesn't exist yet on the
		// stack. It'll be set properly later.
		setCallId(-1);
		setVideoCall(aIsVideoCall);
		state = 0;

		// The null check comes after superclass setup, so a null uri makes the constructor throw
		// instead of leaving a call with no address.
		if (remoteUri == null) {
			throw new NullPointerException();
		}
		this.setSipUri(remoteUri);
	}

	@Override
	public String toString() {
		return String
				.format("SipCall uri: %s id: %d pjsip_state: %s state: %s type: %d, isVideoRequested: %b",
						getSipUri(), getCallId(), pjsipStateName(state),
						stateName(getState()), getDirection(), isVideoCall());
	}

	/**
	 * Make a phone call by registering the call in the SipService/stack.
	 * 
	 * @return the unique id of the call
	 * @throws SipCallException
	 */
	public int makeCall() throws SipCallException {
		int id = -1;
		try {
			LogFacade.debug("SipCall making " + toString());

			// The false third argument is the only difference from OutgoingSipCall.makeCall. The
			// id is stored before the negative check below rejects it.
			id = getSipService().makeCall(getSipUri().getUriStringWithScheme(), 
					this.isVideoCall(), false);
			setCallId(id);
			LogFacade.info("SipCall - makeCall - assigned call id: " + id);
		} catch (Exception e) {
			throw new SipCallException(e);
		}

		if (id < 0) {
			throw new SipCallException("PJSipCall: id < 0");
		}
		return id;
	}

	/**
	 * Tell the SipService to accept the call
	 * 
	 * @throws SipCallException
	 */
	@Override
	public void accept(boolean isAudioOnly) throws SipCallException {
		try {
			LogFacade.debug("SipCall accepting " + toString());
			// Allowed only when isIncoming() is true and the call is not ended. The thrown
			// exception is wrapped again by the catch.
			if (!isIncoming() || isEnded()) {
				throw new SipCallException("Cant accept call: " + toString());
			}
			getSipService().acceptCall(getCallId(), isAudioOnly);
		} catch (Exception e) {
			LogFacade
					.error("SipCall error while accepting call: " + e);
			throw new SipCallException(e);
		}
	}

	/**
	 * End/hangup a call
	 * 
	 * @throws SipCallException
	 */
	@Override
	public void hangUp() throws SipCallException {
		try {
			LogFacade.debug("SipCall ending " + toString());
			// With no stack id there is nothing to end; the exception thrown here is wrapped again
			// by the catch below.
			if (getCallId() == -1) {
				throw new SipCallException();
			}

			// An incoming call that is neither ended nor confirmed is rejected. Any other call is
			// first set to state 5 locally, listeners are notified with 4 and the new state, and
			// only then is the service asked to end it.
			if (isIncoming() && !isEnded() && !isConfirmed()) {
				getSipService().rejectCall(getCallId());
			} else {
				setState(5);
				notifyStateChanged(4, getState());
				getSipService().endCall(getCallId());
			}
			
		} catch (Exception e) {
			throw new SipCallException(e);
		}
	}

	/**
	 * Get Information about this call from pjsip.
	 * 
	 * @return the call info, or this call's description if it is unavailable
	 */
	@Override
	public String describe() {
		try {
			LogFacade.debug("SipCall callInfoFromPJSIP "
					+ toString());
			// Any failure, including a missing id, makes describe fall back to toString instead of
			// throwing.
			if (getCallId() == -1) {
				throw new SipCallException();
			}
			return getSipService().getCallInfo(getCallId());
		} catch (Exception e) {
			return this.toString();
		}
	}

	@Override
	public void transfer(SipUri uri) throws SipCallException {
		try {
			getSipService().transferCall(getCallId(), uri.getUriStringWithScheme());
		} catch (Exception e) {
			throw new SipCallException(e);
		}
	}
	
	@Override
	public void setOnHold(boolean onHold) throws SipCallException {
		// Only an actual change reaches the service. The superclass flag is set after the service
		// call succeeds, so a failing call leaves the hold status as it was.
		if (isOnHold() != onHold) {
			try {
				getSipService().setCallHold(getCallId(), onHold);
				super.setOnHold(onHold);
			} catch (Exception e) {
				throw new SipCallException(e);
			}
		}
	}
	
	@Override
	public void toggleVideo() throws SipCallException {
		try {
			// Asks for the opposite of the current capability. Video is requested on unless
			// getVideoState() is 1.
			getSipService().setCallVideo(getCallId(), !isVideoCapable());
		} catch (Exception e) {
			LogFacade.error(e);
			throw new SipCallException(e);
		}
	}

	@Override
	public void sendDtmf(String digits) throws SipCallException {
		try {
			// The DTMF mode is read from the settings on every send, so a change takes effect on
			// the next digits.
			int dtmfMode = VippieApplication.getSettings().getDtmfMode();
			getSipService().dialDtmf(getCallId(), digits, dtmfMode);
			// The base sendDtmf runs only after the service call succeeds.
			super.sendDtmf(digits);
		} catch (Exception e) {
			throw new SipCallException(e);
		}
	}

	@Override
	public void hold() throws SipCallException {
		try {
			// A no-op unless the call is in a conference.
			if (isInConference()) {
				getSipService().addToConference(getCallId());
			}
		} catch (Exception e) {
			throw new SipCallException(e);
		}
	}
	
	@Override
	public void resume() throws SipCallException {
		try {
			// Unlike hold, this does not check isInConference before calling the service.
			getSipService().removeFromConference(getCallId());
		} catch (Exception e) {
			throw new SipCallException(e);
		}
	}

	// //////////////////////////////////////////////
	// Pjsip related things
	// //////////////////////////////////////////////
	void applyState(int newPjState) {
		// The raw value is stored first. toCallState for CONNECTING reads the current mapped
		// state, which is still the previous one at that point.
		state = newPjState;
		setState(toCallState(newPjState));
	}

	void assignCallId(int id) {
		super.setReason(id);
	}

	@Override
	protected void setCallId(int id) {
		super.setCallId(id);
	}

	@Override
	protected void setReason(int reason) {
		super.setReason(reason);
	}

	@Override
	protected void setVideoState(int videoState) {
		super.setVideoState(videoState);
	}

	@Override
	protected void onRemoteVideoOffer() {
		super.onRemoteVideoOffer();
	}

	protected ISipService getSipService() {
		return SipManager.getSipService();
	}
	
	// //////////////////////////////////////////////
	// Pjsip related things
	// //////////////////////////////////////////////

	/**
	 * pjsip invite session states
	 */
	private static final int PJSIP_INV_STATE_NULL = 0;
	private static final int PJSIP_INV_STATE_CALLING = 1;
	private static final int PJSIP_INV_STATE_INCOMING = 2;
	private static final int PJSIP_INV_STATE_EARLY = 3;
	private static final int PJSIP_INV_STATE_CONNECTING = 4;
	private static final int PJSIP_INV_STATE_CONFIRMED = 5;
	private static final int PJSIP_INV_STATE_DISCONNECTED = 6;

	/**
	 * Convert possible pjsip state into SipCall's possible state
	 */
	private int toCallState(int state) {
		// 0 and 1 map to 2, 2 to 1, 3 to 3, 4 through getConnectingState, 5 to 4, and 6 to 5. Any
		// other value maps to 0.
		switch (state) {
		case PJSIP_INV_STATE_NULL:
			return 2;
		case PJSIP_INV_STATE_CALLING:
			return 2;
		case PJSIP_INV_STATE_INCOMING:
			return 1;
		case PJSIP_INV_STATE_EARLY:
			return 3;
		case PJSIP_INV_STATE_CONNECTING:
			return getConnectingState();
		case PJSIP_INV_STATE_CONFIRMED:
			return 4;
		case PJSIP_INV_STATE_DISCONNECTED:
			return 5;
		}
		return 0;
	}

	/**
	 * CONNECTING moves a call on only from mapped state 3 to 4. Any other state is kept, so a call
	 * at 2 stays at 2.
	 */
	private int getConnectingState() {
		int current = this.getState();
		if (current == 3) {
			return 4;
		}
		return current;
	}

	/**
	 * Gives the log name of a raw invite state; values outside 0–6 give "INVALID!!!".
	 */
	public static String pjsipStateName(int state) {
		switch (state) {
		case PJSIP_INV_STATE_NULL:
			return "IDLE";
		case PJSIP_INV_STATE_CALLING:
			return "CALLING";
		case PJSIP_INV_STATE_INCOMING:
			return "INCOMING";
		case PJSIP_INV_STATE_EARLY:
			return "EARLY";
		case PJSIP_INV_STATE_CONNECTING:
			return "CONNECTING";
		case PJSIP_INV_STATE_CONFIRMED:
			return "CONFIRMED";
		case PJSIP_INV_STATE_DISCONNECTED:
			return "DISCONNECTED";
		}
		return "INVALID!!!";
	}

	@Override 
	public boolean isVideoCapable() {
		if (super.getVideoState() == 1) {
			return true;
		}
		return false;
	}

	@Override 
	public boolean isRingingFlag() {
		// True when the superclass video state is 2 or 3.
		return (super.getVideoState() == 2)
				|| (super.getVideoState() == 3);
	}

	@Override 
	public void updateStatusIcons(CallStatusIcons callStatusIcons) {

		// Any failure, including the cast to CallStatusIconProvider, resets the icons.
		String pjsipCallState = "";
		try {
			pjsipCallState = getSipService().getCallInfo(getCallId());
			LogFacade.verbose("SipCall callInfo: " + pjsipCallState);
			((CallStatusIconProvider) callStatusIcons)
					.parseReport(pjsipCallState);
		} catch (Exception e) {
			LogFacade.warning("SipCall Quality retrieve error: ", e);
			callStatusIcons.reset();

		}

	}

	@Override 
	public void refreshStatusIcons(CallStatusIcons callStatusIcons) {
		// Same as updateStatusIcons, except that a failure only logs and leaves the current icons
		// unchanged.
		String pjsipCallState = "";
		try {
			pjsipCallState = getSipService().getCallInfo(getCallId());
			LogFacade.verbose("SipCall callInfo: " + pjsipCallState);
			((CallStatusIconProvider) callStatusIcons)
					.parseReport(pjsipCallState);
		} catch (Exception e) {
			LogFacade.warning("SipCall Quality retrieve error: ", e);
		}
	}

}
