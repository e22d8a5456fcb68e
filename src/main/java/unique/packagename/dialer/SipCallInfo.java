/*
 * Holds a call's URI, id, failure code, state and video-capability flag, as given to the
 * constructor, behind the SipCall interface. Every other query returns a fixed false or 0 value,
 * returns a fixed string, or does nothing, except describe(), which renders the URI.
 */
package unique.packagename.dialer;

import com.jalvatra.media.audio.callstatus.CallStatusIcons;
import com.jalvatra.sip.SipCall;
import com.jalvatra.sip.SipUri;

public class SipCallInfo implements SipCall {

	private SipUri uri;
	private int callId;
	private int failureCode;
	private int state;
	private boolean videoCapable;

	/**
	 * getStatusCode() returns failureCode. In CallsListView, state 5 with a positive code shows
	 * the failed text.
	 */
	public SipCallInfo(SipUri uri, int callId, int failureCode, int state, boolean videoCapable) {
		this.uri = uri;
		this.callId = callId;
		this.failureCode = failureCode;
		this.state = state;
		this.videoCapable = videoCapable;
	}

	public boolean isAutoAnswer() {
		return false;
	}

	public boolean isEncrypted() {
		return false;
	}

	public boolean isSecure() {
		return false;
	}

	public boolean isTransferring() {
		return false;
	}

	@Override
	public boolean isVideoCall() {
		return false;
	}

	@Override
	public boolean isOnHold() {
		return false;
	}

	@Override
	public int getCallId() {
		return callId;
	}

	@Override
	public int getStatusCode() {
		return failureCode;
	}

	@Override
	public long getConnectTime() {
		return 0;
	}

	@Override
	public int getState() {
		return state;
	}

	public int getDuration() {
		return 0;
	}

	@Override
	public SipUri getSipUri() {
		return uri;
	}

	@Override
	public boolean isIncoming() {
		// Because isIncoming() and isOutgoing() both return false, only RedialOperation matches
		// this call in CallsListView.
		return false;
	}

	@Override
	public boolean isConference() {
		return false;
	}

	@Override
	public boolean isOutgoing() {
		return false;
	}

	public boolean isRecording() {
		return false;
	}

	@Override
	public boolean isRingingFlag() {
		return false;
	}

	@Override
	public boolean isVideoCapable() {
		return videoCapable;
	}

    public String getStatusText() {
        return "";
    }

    @Override
    public void updateStatusIcons(CallStatusIcons aListener) {

    }

    @Override
    public void refreshStatusIcons(CallStatusIcons aListener) {

    }

	@Override
	public int getDirection() {
		return 0;
	}

	@Override
	public int getMediaState() {
		return 0;
	}

	@Override
	public boolean wasConfirmed() {
		return false;
	}

	@Override
	public boolean isInConference() {
		return false;
	}

	@Override
	public String describe() {
		// String.valueOf() renders a null URI as "null" instead of throwing.
		return String.valueOf(uri);
	}

	@Override
	public boolean isConfirmed() {
		return false;
	}

	@Override
	public boolean isEnded() {
		return false;
	}

	@Override
	public boolean isSupported() {
		return false;
	}

}
