/*
 * Holds the shared state of one call (a state code from 0 IDLE to 5 ENDED, direction, video,
 * media, hold and conference flags, and start, connect and end timestamps) and reports changes to
 * a single CallListener. Subclasses supply accept, hangUp, transfer, hold and resume and move the
 * call along through setState and the other protected setters; the state, media, video and hold
 * setters return early when the value is unchanged, so the listener hears only real changes.
 * Entering state 4 stamps the connect time and marks the call as confirmed; entering state 5
 * stamps the end time and writes an entry to the application's calls log store before listeners
 * are told.
 */
package com.jalvatra.sip;

import com.jalvatra.util.LogFacade;

import java.util.Calendar;
import java.util.Date;

import unique.packagename.VippieApplication;

public abstract class AbstractSipCall  implements SipCall {
	/**
	 * State code as named by stateName: 0 IDLE, 1 INCOMING, 2 DIALING, 3 RINGING, 4 CONFIRMED, 5
	 * ENDED; assigned only in setState.
	 */
	private int callState = 0;
	/**
	 * Single listener; while it is null every notify method does nothing.
	 */
	private CallListener listener;
	private SipUri sipUri;
	/**
	 * 0 incoming, 1 outgoing, 2 conference, as read by isIncoming, isOutgoing and isConference.
	 */
	private int direction;
	private boolean videoCall;
	private boolean wasConfirmed;
	private boolean inConference;
	private boolean muted;
	private int videoState;
	private int mediaState;
	private boolean onHold;
	private int callId;
	/**
	 * Raw status stored by setReason; getStatusCode hides values below 400.
	 */
	protected int statusCode;
	/**
	 * Epoch milliseconds: startTime is set at construction, connectTime on entering state 4 and
	 * endTime on entering state 5; 0 means that point has not been reached.
	 */
	private long startTime;
	private long connectTime;
	private long endTime;
	abstract public void accept(boolean b) throws SipCallException;

	public int getDirection() {
		return direction;
	}

	@Override
	public int getState() {
		return callState;
	}

	protected void setReason(int statusCode) {
		this.statusCode = statusCode;
	}

	// only error codes (400 and above) are reported
	@Override
	public int getStatusCode() {
	    if (statusCode >= 400) {
	        return statusCode;
	    }
		// A provisional or success code such as 180 or 200 yields 0, the same as no code being
		// set.
		return 0;
	}
	public int getVideoState() {
		return videoState;
	}

	@Override
	public int getMediaState() {
		return mediaState;
	}

	@Override
	public boolean isOnHold() {
		return onHold;
	}

	@Override
	public boolean wasConfirmed() {
		return wasConfirmed;
	}

	@Override
	public boolean isInConference() {
		return inConference;
	}

	
	public long getStartTime() {
		return startTime;
	}
	@Override
	public long getConnectTime() {
		return connectTime;
	}
	/**
	 * Whole seconds from connectTime to endTime, or to the current time while the call is still
	 * up; 0 before the call was ever confirmed. Example: connect at 10000 ms and end at 73500 ms
	 * gives 63500 / 1000 = 63, the remainder truncated.
	 */
	public int getDuration() {
		if (connectTime != 0) {
			long duration = 0;
			if (endTime != 0) {
				duration = endTime - connectTime;
			} else {
				duration = Calendar.getInstance().getTimeInMillis() - connectTime;
			}
		    return (int) (duration / 1000);
		}
		return 0;
	}
	// state 4 = CONFIRMED
	@Override
	public boolean isConfirmed() {
		if (callState == 4) {
			return true;
		}
		return false;
	}
	
	// state 5 = ENDED
	@Override
	public boolean isEnded() {
		if (callState == 5) {
			return true;
		}
		return false;
	}
	@Override
	public SipUri getSipUri() {
		return sipUri;
	}

	@Override
	public boolean isOutgoing() {
		if (direction == 1) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isIncoming() {
		if (direction == 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isConference() {
		if (direction == 2) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isVideoCapable() {
		// The base answer is false; toggleVideo picks its target state from this value.
		return false;
	}

	@Override
	public boolean isRingingFlag() {
		return false;
	}

	@Override
	public boolean isVideoCall() {
		return videoCall;
	}

	@Override
	public int getCallId() {
		return callId;
	}

	protected  void setVideoCall(boolean b) {
		videoCall = b;
	}

	protected void setCallId(int id) {
		callId = id;
	}

	protected void setListener(CallListener listener) {
		this.listener = listener;
	}

	/**
	 * Same-state calls are ignored. When isInConference() is true a hold is tried first; a hold failure
	 * is only logged, and listeners are still notified.
	 */
	public void setMediaState(int state) {
		if (this.mediaState == state) {
			return;
		}
		this.mediaState = state;
		if (isInConference()) {
			try {
				hold();		
			} catch (SipCallException e) {
	            LogFacade.error(e);
			}
		}
		notifyMediaStateChanged(state);
	}

	protected void setVideoState(int state) {
		if (this.videoState == state) {
			return;
		}
		this.videoState = state;
		notifyVideoStateChanged(state);
	}

	protected void onRemoteVideoOffer() {
		notifyRemoteVideoOffer();
	}

	protected boolean canSwitchVideo() {
		return false;
	}

	public void setMuted(boolean muted) throws SipCallException {
		// Only records the flag; no listener is notified.
		this.muted = muted;
	}

	protected void setSipUri(SipUri sipUri) {
		this.sipUri = sipUri;
	}

	public void sendDtmf(String dtmf) throws SipCallException {
		// In the base class this only forwards the digits to the listener.
		notifyDtmf(dtmf);
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	/**
	 * No event of its own: listeners get a media-state notification carrying the unchanged
	 * media state.
	 */
	public void setOnHold(boolean onHold) throws SipCallException {
		if (this.onHold == onHold) {
			return;
		}
		this.onHold = onHold;
		notifyMediaStateChanged(mediaState);
	}

	public void toggleVideo() throws SipCallException {
		// The target comes from isVideoCapable, not from the current videoState: capable gives 0,
		// otherwise 1, and setVideoState drops the call when the state already matches.
		setVideoState(isVideoCapable() ? 0 : 1);
	}

	/**
	 * The notification fires only on a change, but resume() runs every time the call is taken
	 * out of a conference, even when it was not in one.
	 */
	protected void setInConference(boolean inConference) throws SipCallException {
		if (this.inConference != inConference) {
			this.inConference = inConference;
			notifyInConferenceChanged(inConference);
		}
		if (!inConference) {
			resume();
		}
	}

	

	abstract public void hangUp() throws SipCallException;

	abstract public void transfer(SipUri to) throws SipCallException;

	abstract public void hold() throws SipCallException;

	abstract public void resume() throws SipCallException;

	@Override
	public String toString() {
		return "SipCall(number=" + sipUri + " state=" + stateName(callState) + ")";
	}

	/**
	 * Codes outside 0 to 5 give "INVALID!!!", which then shows in toString and in the state-change
	 * debug log.
	 */
	public static String stateName(int s) {
		switch (s) {
		case 0:
			return "IDLE";
		case 1:
			return "INCOMING";
		case 2:
			return "DIALING";
		case 3:
			return "RINGING";
		case 4:
			return "CONFIRMED";
		case 5:
			return "ENDED";
		}
		return "INVALID!!!";
	}

	/**
	 * The linked call lives in the package-visible sipCallCallback field and is null until
	 * setLinkedCall runs.
	 */
	protected AbstractSipCall getLinkedCall() {
		return sipCallCallback;
	}

	protected void setLinkedCall(AbstractSipCall call) {
		sipCallCallback = call;
	}

	protected void setState(int state) {
		int oldState = this.callState;
		if (oldState == state) {
			return;
		}
		this.callState = state;

		if (this.callState == 4) {
			// Re-entering state 4 after leaving it overwrites connectTime, so getDuration counts
			// from the latest confirmation.
			this.connectTime = Calendar.getInstance().getTimeInMillis();
            // wasConfirmed() reads this flag, so getCallTypeCode tells calls that reached CONFIRMED
            // from ones that never did.
            this.wasConfirmed = true;
		} else if (this.callState == 5) {
            // Set before getDuration below, so the logged duration ends at this moment rather than
            // at a later clock read.
            this.endTime = Calendar.getInstance().getTimeInMillis();
            int callType = getCallTypeCode();
            // Example: an outgoing call that ends from RINGING was never confirmed, so it is
            // logged as type 3 with duration 0 because connectTime is still 0; the call's start
            // time becomes the log date.
            VippieApplication.getCallsLogStore().addCall(getSipUri(), callType, getDuration(), new Date(getStartTime()));
        }


		// Listeners are told after connectTime, endTime and the calls-log entry are updated, so
		// they can read them in the callback.
		notifyStateChanged(oldState, callState);
	}

	AbstractSipCall sipCallCallback;

	protected void notifyStateChanged(int oldState, int newState) {
		LogFacade.debug(String.format("AbstractSipCall onStateChanged %s->%s", stateName(oldState), stateName(newState)));
		if (listener != null) {
			listener.onStateChanged(this, oldState, newState);
		}
	}

	protected void notifyVideoStateChanged(int state) {
		if (listener != null) {
			listener.onVideoStateChanged(this, state);
		}
	}

	protected void notifyMediaStateChanged(int state) {
		if (listener != null) {
			listener.onMediaStateChanged(this, state);
		}
	}

	protected void notifyRemoteVideoOffer() {
		if (listener != null) {
			listener.onRemoteVideoOffer(this);
		}
	}

	protected void notifyDtmf(String dtmf) {
		if (listener != null) {
			listener.onDtmf(this, dtmf);
		}
	}

	protected void notifyInConferenceChanged(boolean inConference) {
		if (listener != null) {
			listener.onInConferenceChanged(this, inConference);
		}
	}

	/**
	 * One callback per notify method; each receives the call itself, so one listener can serve
	 * several calls.
	 */
	protected interface CallListener {
		public void onStateChanged(AbstractSipCall call, int oldState, int newState);
		public void onVideoStateChanged(AbstractSipCall call, int state);
		public void onMediaStateChanged(AbstractSipCall call, int state);
		public void onInConferenceChanged(AbstractSipCall call, boolean inConference);
		public void onRemoteVideoOffer(AbstractSipCall call);
		public void onDtmf(AbstractSipCall call, String dtmf);
	}
	
	/**
	 * dir follows the direction codes: 0 incoming, 1 outgoing, 2 conference. The startTime taken
	 * here later becomes the date of the calls-log entry.
	 */
	protected AbstractSipCall(int dir) {
		direction = dir;

		videoState = 0;
		mediaState = 0;
		onHold = false;
		muted = false;
		startTime = Calendar.getInstance().getTimeInMillis();
		connectTime = 0;
		endTime = 0;

	}
    // direction 0 (the call that came in): 0/2 answered/missed; others: 1/3 answered/not answered
    private int getCallTypeCode(){
        boolean incomingCall = getDirection() == 0;
        int callType = -1;
        if (incomingCall) {
            if (wasConfirmed()) {
                callType = 0;
            } else {
                callType = 2;
            }
        } else {
            if (wasConfirmed()) {
                callType = 1;
            } else {
                callType = 3;
            }
        }
       return callType;
    }
}
