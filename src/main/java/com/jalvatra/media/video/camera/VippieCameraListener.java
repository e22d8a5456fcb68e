/*
 * Callbacks a VippieCamera sends when capture starts and stops, and for each captured frame.
 */
package com.jalvatra.media.video.camera;

public interface VippieCameraListener {
	public void onCameraRecordingStarted(VippieCamera vippieCamera);
	
	public void onCameraRecordingStopped(VippieCamera vippieCamera);
	
	public void onCapturedFrame(VippieCamera vippieCamera, byte[] buffer, int width, int height, int orientation);
}
