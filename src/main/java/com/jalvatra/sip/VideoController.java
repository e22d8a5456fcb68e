package com.jalvatra.sip;

import android.view.SurfaceView;

import com.jalvatra.media.video.frame.VideoRenderListener;

/**
 * Per-call video goes through startVideo, stopVideo and updateVideo. setVideoMode takes a mode and
 * a portrait flag, and isVideoModeSupported reports support for a mode.
 */
public interface VideoController {
	
	public void start();
	public void stop();
	public void release();
	public void reset();
	public void startVideo(SipCall call);
	public void stopVideo(SipCall call);
	public void updateVideo(SipCall call);
	public void onVideoStarted(SipCall call);
	public void onVideoStopped(SipCall call);
	public void onVideoMuted(SipCall call);
	public void onVideoUnmuted(SipCall call);
	public void onVideoChanged(SipCall call);
	public void clearVideo();
	public void setVideoMode(int newMode, boolean portrait);
	public boolean isVideoModeSupported(int mode);
	public void setVideoEnabled(boolean enabled);
	public boolean isActive();
	public void addRenderListener(VideoRenderListener renderer);
	public void setPreviewSurface(SurfaceView previewSurface);
	public void pause();
	public boolean isPaused();

}
