/*
 * Implements the SipServiceStub operations for calls, registration, DTMF, messaging, conferences,
 * tunnels, codecs and presence by forwarding to static PJSIPManager methods, while mute,
 * loudspeaker and call statistics go to AudioEngineWebRTC. A ServiceException is handled in one of
 * three ways: void operations rethrow it as a bare RemoteException, call setup returns -1 after
 * logging it, and sendInfo and sendMessage return false after logging it. Other methods return
 * their delegate's result unchanged. The stub keeps no state of its own.
 */
package unique.packagename.service.call;

import android.os.RemoteException;

import com.jalvatra.media.audio.backend.webrtc.AudioEngineWebRTC;
import com.jalvatra.util.LogFacade;

import unique.packagename.service.ISipService;

public class CallServiceStub extends ISipService.SipServiceStub {
    @Override
    public void acceptCall(int callId, boolean isMute) throws RemoteException {
        try {
            PJSIPManager.acceptCall(callId, isMute);
        } catch (ServiceException e) {
			// The new RemoteException carries no message or cause, so the ServiceException details
			// do not reach the caller; every void operation below maps failures this way.
			throw new RemoteException();
		}
    }

	@Override
	public String getCallInfo(int callId) {
		// Statistics text comes from the audio engine, not from PJSIPManager.
		return AudioEngineWebRTC.getCallInfoStatistics(callId);
	}

	@Override
	public int makeCall(String url, boolean isVideo, boolean isSecure) {
        try {
			return PJSIPManager.makeCall(url, isVideo, isSecure);
		} catch (ServiceException e) {
			LogFacade.error(e);
		}
		// Reached only after a ServiceException has been logged, so the caller gets -1 instead of
		// an exception.
		return -1;
    }

	@Override
	public int makeCallToParking(String url, boolean isVideo, String accountName) {
        try {
			return PJSIPManager.makeCallToParking(url, isVideo, accountName);
		} catch (ServiceException e) {
			LogFacade.error(e);
		}
		// Same contract as makeCall: -1 after a logged ServiceException, otherwise the
		// value from PJSIPManager unchanged.
		return -1;
    }

    @Override
    public void rejectCall(int callId) throws RemoteException {
    	try {
			PJSIPManager.rejectCall(callId);
		} catch (ServiceException e) {
			throw new RemoteException();
		}
    }

    @Override
    public void endCall(int callId) throws RemoteException {
    	try {
			PJSIPManager.hangupCall(callId);
		} catch (ServiceException e) {
			throw new RemoteException();
		}
    }

    @Override
    public void register(String domain, String accountName, String username, int accountId,
                             String host, String accountNumber, boolean forceUdp, boolean enabled) throws RemoteException {
		try {
			PJSIPManager.register(domain, accountName, username, accountId, host,
					accountNumber, forceUdp, enabled);
		} catch (ServiceException e) {
			throw new RemoteException();
		}
    }

    @Override
    public void unregister() {
        // Forwarded without any exception mapping, unlike register.
        PJSIPManager.unregister();
    }

    @Override
    public int getRegState() {
        return PJSIPManager.getRegState();
    }

    @Override
    public void dialDtmf(int callId, String paramName, int value) throws RemoteException {
    	try {
			PJSIPManager.dialDtmf(callId, paramName, value);
		} catch (ServiceException e) {
			throw new RemoteException();
		}
    }

	@Override
	public boolean sendInfo(String from, String to, String name, String url) {
		// ok starts true, so false means only that PJSIPManager.sendInfo threw ServiceException;
		// any other exception still propagates.
		boolean ok = true;
		try {
			PJSIPManager.sendInfo(from, to, name, url);
		} catch (ServiceException e) {
			ok = false;
			LogFacade.error(e);
		}
		return ok;
	}

	@Override
	public boolean sendMessage(String cmd, String host, String fileName, String file, String path) {
		// Same rule as sendInfo: false only when PJSIPManager.sendMessage throws
		// ServiceException, which is then logged.
		boolean ok = true;
		try {
			PJSIPManager.sendMessage(cmd, host, fileName, file, path);
		} catch (ServiceException e) {
			ok = false;
			LogFacade.error(e);
		}
		return ok;
	}

    @Override
    public void setCallHold(int callId, boolean onHold) throws RemoteException {
    	try {
			PJSIPManager.setCallHold(callId, onHold);
		} catch (ServiceException e) {
			throw new RemoteException();
		}
	}

    @Override
    public void setCallVideo(int callId, boolean video) throws RemoteException {
    	try {
			PJSIPManager.setCallVideo(callId, video);
		} catch (ServiceException e) {
			throw new RemoteException();
		}
	}

	@Override
	public void addToConference(int callId) {
		// Conference add and remove return nothing and map no errors, so the caller cannot tell
		// whether the change took effect.
		PJSIPManager.addToConference(callId);
	}

	@Override
	public void removeFromConference(int callId) {
		PJSIPManager.removeFromConference(callId);
	}

	@Override
	public void transferCall(int callId, String uri) throws RemoteException {
		try {
			PJSIPManager.transferCall(callId, uri);
		} catch (ServiceException e) {
			throw new RemoteException();
		}
	}

	@Override
	public void transferCalls(int srcId, int dstId) throws RemoteException {
		try {
			// Takes two call ids rather than a target URI; failures map to RemoteException as in
			// transferCall.
			PJSIPManager.transferCalls(srcId, dstId);
		} catch (ServiceException e) {
			throw new RemoteException();
		}
	}

	@Override
	public void setCallMute(int callId, boolean mute) {
		// Mute is kept in the audio engine, and getCallMuteStatus reads it back from the same
		// place.
		AudioEngineWebRTC.setCallMute(callId, mute);
	}

	@Override
	public float getLevel(int callId) {
		// Returns 0 for every call id without consulting any engine.
		return 0;
	}

	@Override
	public boolean getCallMuteStatus(int callId) {
		return AudioEngineWebRTC.getCallMuteStatus(callId);
	}

	@Override
	public void setLoudspeakerStatus(boolean enabled) {
		AudioEngineWebRTC.setLoudspeakerStatus(enabled);
	}

	@Override
	public boolean getLoudspeakerStatus() {
		return AudioEngineWebRTC.getLoudspeakerStatus();
	}

	@Override
	public void setRecording(boolean enabled) {
		// Intentionally a no-op.
	}

	@Override
	public void setTunnelPort(int port) {
		// Tunnel port and IP are passed on in separate calls; this stub neither combines nor
		// checks them.
		PJSIPManager.setTunnelPort(port);
	}

	@Override
	public void setTunnelIp(String ip) {
		PJSIPManager.setTunnelIp(ip);
	}

	@Override
	public void setCodecPriority(String codecId, int priority, int frameRate) {
		PJSIPManager.setCodecPriority(codecId, priority, frameRate);
	}

	/**
	 * The result comes back unchanged from PJSIPManager, with no -1 mapping as in makeCallToParking.
	 */
	@Override
	public int publishPresence(int status, String statusText) {
		return PJSIPManager.publishPresence(status, statusText);
	}

	@Override
	public int subscribePresence(String name, boolean offline) {
		// The presence and RLMI methods from here on return PJSIPManager's int unchanged, so any
		// meaning of particular values is defined there.
		return PJSIPManager.subscribePresence(name, offline);
	}

	@Override
	public int sendPresenceSubscribeResponse(String uri, boolean accept) {
		return PJSIPManager.sendPresenceSubscribeResponse(uri, accept);
	}

	@Override
	public int rlmiSubscribe(String url) {
		return PJSIPManager.rlmiSubscribe(url);
	}

	@Override
	public int rlmiUnsubscribe(String url) {
		return PJSIPManager.rlmiUnsubscribe(url);
	}
}
