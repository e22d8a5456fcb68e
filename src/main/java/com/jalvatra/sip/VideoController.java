package com.jalvatra.sip;

import android.view.SurfaceView;

import com.jalvatra.media.video.frame.VideoRenderListener;

/**
 * Call sounds (ringing, vibration, dial tone, hold music), volume keys, mute and speaker, and the
 * video views. startVideo switches the camera; isVideoActive tells whether that is possible.
 */
public interface VideoController {
	
	public void setRenderListener(VideoRenderListener renderer);
	public void setPreviewSurface(SurfaceView previewSurface);
	public void startVideo();
	public boolean isVideoActive();
	public void volumeUpInCall();
	public void volumeDownInCall();
	public void volumeUp();
	public void volumeDown();
	public void startRinging(SipCall call);
	public void stopRinging(SipCall call);
	public void startVibration(SipCall call);
	public void stopVibration(SipCall call);
	public void startDialing(SipCall call);
	public void stopDialing(SipCall call);
	public void startHoldMusic(SipCall call);
	public void stopHoldMusic(SipCall call);
	public void onNewMessage();
	public void setMicMuted(int callId, boolean muted);
	public boolean isMicMuted(int callId);
	public void setSpeakerOn(boolean on);
	public boolean isSpeakerOn();

}
