package unique.packagename.dialer;

import com.jalvatra.media.audio.callstatus.CallStatusIcons;
import com.jalvatra.sip.SipCall;
import com.jalvatra.sip.SipUri;

/**
 * Call value that holds only a URI, id, state and video flag; every other query answers false,
 * zero or an empty text.
 */
public class SipCallInfo implements SipCall {

	private SipUri uri;
	private int callId;
	private int failureCode;
	private int state;
	private boolean videoCapable;

	public SipCallInfo(SipUri uri, int callId, int failureCode, int state, boolean videoCapable) {
		this.uri = uri;
		this.callId = callId;
		this.failureCode = failureCode;
		// The state is returned unchanged by getState(), which the call list uses to pick the
		// status text.
		this.state = state;
		this.videoCapable = videoCapable;
	}

	@Override
	public boolean isAutoAnswer() {
		return false;
	}

	@Override
	public boolean isEncrypted() {
		return false;
	}

	@Override
	public boolean isSecure() {
		return false;
	}

	@Override
	public boolean isTransferring() {
		return false;
	}

	@Override
	public boolean isMuted() {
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
	public int getFailureCode() {
		return 0;
	}

	@Override
	public long getStartTime() {
		return 0;
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public int getDuration() {
		return 0;
	}

	@Override
	public SipUri getUri() {
		return uri;
	}

	@Override
	public boolean isActive() {
		// Always false, so call-list button groups that require an active call never apply to this
		// type.
		return false;
	}

	@Override
	public boolean isConference() {
		return false;
	}

	@Override
	public boolean isIncoming() {
		return false;
	}

	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public boolean isRinging() {
		return false;
	}

	@Override
	public boolean isVideoCapable() {
		return videoCapable;
	}

    @Override
    public String getStatusText() {
        return "";
    }

    /**
     * The status never changes, so listeners are not kept.
     */
    @Override
    public void addStatusListener(CallStatusIcons aListener) {

    }

    @Override
    public void removeStatusListener(CallStatusIcons aListener) {

    }

}
