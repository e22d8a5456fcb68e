/*
 * Exposes call audio controls (DTMF mode, per-call mute, loudspeaker, echo cancellation, gain
 * control, noise suppression and per-call statistics) as instance methods that forward to static
 * native functions and return their results unchanged. One instance is created lazily and shared
 * through getInstance. The context given to setContext is stored in a field.
 */
package com.jalvatra.media.audio.backend.webrtc;

import android.content.Context;

import com.jalvatra.media.audio.NameHolder;
import com.jalvatra.media.audio.backend.AudioBackend;

public class AudioEngineWebRTC implements AudioBackend {
	private static AudioEngineWebRTC sInstance = null;

	/* Returns singleton instance of the audio engine */
	public static AudioEngineWebRTC getInstance() {
		// Locking on the class object means concurrent first calls create only one instance; the
		// return reads the field after the lock is released.
		synchronized (AudioEngineWebRTC.class) {
			if (sInstance == null) {
				sInstance = new AudioEngineWebRTC();
			}
		}
		return sInstance;
	}

	/* Member variables */
	private Context mContext;

	public void release() {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/* Sets network type currently used in internet connection */
	public void setInternetConnectionInfo(boolean isWifi) {
		setInternetConnectionType(isWifi);
	}
	
	public int setDtmfMode(boolean isOutOfBand){
		return setDTMFMode(isOutOfBand);
	}

	public int setCallMuted(int callId, boolean muteIn) {
		return setCallMute(callId, muteIn);
	}

	public boolean isCallMuted(int callId) {
		return getCallMuteStatus(callId);
	}

	public int setLoudspeaker(boolean enableIn) {
		return setLoudspeakerStatus(enableIn);
	}

	public boolean isLoudspeakerOn() {
		return getLoudspeakerStatus();
	}
	
	/**
	 * The native side returns statistics for the call as a string, which is wrapped in a
	 * NameHolder instead of being returned directly.
	 */
	public NameHolder getCallAudioStreamStatistics(int callId) {
		return new NameHolder(getCallInfoStatistics(callId));
	}

    public int setEchoCancellation(boolean enabledIn) {
        return setECStatus(enabledIn);
    }
    
    public int setAutoGainControl(boolean enabledIn) {
        return setAGCStatus(enabledIn);
    }
    
    public int setNoiseSuppresion(boolean enabledIn) {
        return setNSStatus(enabledIn);
    }

	/**
	 * Being static and native, these bodies are supplied by native code bound through JNI; the
	 * instance methods above call these directly.
	 */
	public static native void setInternetConnectionType(boolean isWifi);
	public static native int setDTMFMode(boolean isOutOfBand);
	public static native int setCallMute(int callId, boolean muteIn);
	public static native boolean getCallMuteStatus(int callId);
	public static native int setLoudspeakerStatus(boolean enableIn);
	public static native boolean getLoudspeakerStatus();
	public static native String getCallInfoStatistics(int callId);
    public static native int setECStatus(boolean enableIn);
    public static native int setAecmMode(int aggressiveMode, boolean cngOn);
    public static native int setAGCStatus(boolean enableIn);
    public static native int setNSStatus(boolean enableIn);
}
