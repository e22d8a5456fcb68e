/*
 * Contract for the camera work that SurfaceCamera and VippieCameraController rely on: listing
 * capabilities, picking the closest one, opening and configuring a device, and computing display
 * and frame rotations in degrees.
 */
package com.jalvatra.media.video.camera;

import android.hardware.Camera;
import android.view.SurfaceView;

import java.util.List;

interface CameraHelper {
	public VippieCamera createCamera(SurfaceView view, CameraCapability cameraCapability);
	
	public Camera openCamera(CameraCapability capability);
	
	public void configureCamera(Camera camera, CameraCapability capability);
	
	public List<CameraCapability> getCapabilities();
	
	public boolean hasMultipleCameras();
	
	public CameraCapability findBestCapability(List<CameraCapability> capabilities, CameraCapability capability);
	
	public int getFrameOrientation(int cameraId, int rotation);
	
	public int getDisplayOrientation(int cameraId, int rotation);
}
