/*
 * Camera that CameraApiL9.createCamera returns when the device reports none, so callers can start,
 * stop, set a listener and release without null checks; every call does nothing.
 */
package com.jalvatra.media.video.camera;

public class NoOpCamera implements VippieCamera {
	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.camera.VippieCamera#startRecording()
	 */
	@Override
	public void startRecording() {
		
	}

	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.camera.VippieCamera#stopRecording()
	 */
	@Override
	public void stopRecording() {
		
	}

	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.camera.VippieCamera#setListener(com.jalvatra.media.video.camera.VippieCameraListener)
	 */
	@Override
	public void setListener(VippieCameraListener listener) {
		
	}

	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.camera.VippieCamera#release()
	 */
	@Override
	public void release() {
		
	}
}
