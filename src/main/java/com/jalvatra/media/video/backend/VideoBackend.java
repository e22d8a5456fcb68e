package com.jalvatra.media.video.backend;

import android.content.Context;
import android.view.SurfaceView;

import com.jalvatra.media.video.frame.VideoRenderListener;

/**
 * Video engine settings and camera control. Each boolean setter treats true as front camera,
 * portrait or Wi-Fi respectively.
 */
public interface VideoBackend {
	public void setContext(Context context);

	/**
	 * Preview to show locally captured video.
	 * @param preview
	 */
	public void setCameraPreview(SurfaceView preview);

	public void setVideoRenderListener(VideoRenderListener listener);

	/**
	 * 
	 * @param frontCamera - use front camera initially
	 */
	public void setDefaultCamera(boolean frontCamera);
	
	/**
	 * 
	 * @param portrait - use portrait orientation
	 */
	public void setDefaultDeviceOrientation(boolean portrait);

	/**
	 * 
	 * @param wiFi - use wi-fi or mobile network connection
	 */
	public void setInternetConnectionType(boolean wiFi);

	public void setVideoSettings(int width, int height, int fps, int bitrate);
	
	public void switchCamera();

	public boolean isCameraSwitchAvailable();
}
