/*
 * Process-wide holder for the local camera preview surface that relays the surface's presence to
 * one listener: setPreview stores the surface and reports it as provided or disabled, and
 * setListener replays the current state at once, so a listener registered after the surface was
 * set still starts.
 */
package com.jalvatra.media.video.camera;

import android.view.SurfaceView;

public class CameraPreviewHolder {
	private static CameraPreviewHolder instance = null;
	
	protected SurfaceView preview = null;
	protected CameraPreviewListener listener = null;
	
	public CameraPreviewHolder() {
		preview = null;
	}
	
	public synchronized static CameraPreviewHolder getInstance() {
		if(null == instance) {
			instance = new CameraPreviewHolder();
		}
		return instance;
	}
	
	public void setPreview(SurfaceView preview) {
		this.preview = preview;
		
		if(null != listener) {
			if(null != this.preview) {
				listener.onCameraPreviewProvided(this.preview);
			}
			else {
				listener.onCameraPreviewDisabled();
			}
		}
	}
	
	public SurfaceView getPreview() {
		return preview;
	}
	
	/**
	 * In order to get notified when camera preview was changed.
	 * @param listener
	 */
	public void setListener(CameraPreviewListener listener) {
		// Replacing the listener drops the previous one without notice; passing null just
		// unregisters.
		this.listener = listener;
		
		if(null != this.listener) {
			if(null != preview) {
				this.listener.onCameraPreviewProvided(preview);
			}
			else {
				this.listener.onCameraPreviewDisabled();
			}
		}
	}
	
	public interface CameraPreviewListener {
		public void onCameraPreviewProvided(SurfaceView preview);
		public void onCameraPreviewDisabled();
	}
}
