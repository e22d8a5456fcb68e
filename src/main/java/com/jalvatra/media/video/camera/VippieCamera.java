package com.jalvatra.media.video.camera;

/**
 * Takes local camera capturing.
 */
public interface VippieCamera {
	public void startRecording();
	
	public void stopRecording();
	
	/**
	 * Useful to notify when camera capturing ends.
	 * @param listener
	 */
	public void setListener(VippieCameraListener listener);
	
	/**
	 * Callers stop recording before calling this, then drop the object.
	 */
	public void release();
}
