/*
 * Camera helper built on the android.hardware.Camera API: it enumerates each camera's preview size
 * and frame-rate combinations, picks the capability closest to a request, opens and configures the
 * chosen device, and computes preview and frame rotations. SurfaceCamera calls openCamera,
 * configureCamera and the two orientation methods, while VippieCameraController calls
 * getCapabilities and findBestCapability. The tablet flag, read once in the constructor, shifts
 * the front camera's frame orientation by 180 degrees, and the application's flipped-front-camera
 * setting shifts both front orientations by 180.
 */
package com.jalvatra.media.video.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceView;

import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;

/**
 * 
 * Implementation for API Level 9 and above.
 *
 */
public class CameraApiL9 implements CameraHelper {
	private boolean isTablet = false;
	
	public CameraApiL9() {
		isTablet = VippieApplication.getInstance().isTablet();
		LogFacade.info("VippieCameraApiL9: isTablet: " + isTablet);
	}
	
	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.camera.CameraHelper#getDisplayOrientation(int, int)
	 */
	@Override
	public int getDisplayOrientation(int currentCamera, int rotation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(currentCamera, info);
		
		// Here rotation is a Surface.ROTATION_* constant and is turned into degrees; any other
		// value counts as 0.
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		
		return calculateDisplayOrientation(info, degrees);
	}
	
	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.camera.CameraHelper#getFrameOrientation(int, int)
	 */
	@Override
	public int getFrameOrientation(int currentCamera, int rotation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(currentCamera, info);
		
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Unlike getDisplayOrientation, rotation here is already in degrees (SurfaceCamera
			// passes 0, 90 or 270). Example: a front camera mounted at 270 with the device at 90
			// gives 270 - 90 = 180.
			int degrees = info.orientation - rotation;
			
			if(isTablet) {
				// On tablets the angle is offset before normalizing, e.g. 180 - 180 = 0.
				degrees = degrees - 180;
			}
			
			// Java % keeps the sign of the left operand. Adding 360 maps a negative result into
			// 0..359, e.g. 90 - 270 = -180 becomes 180.
			degrees = ((degrees % 360) + 360) % 360;
			
			if(VippieApplication.getInstance().isFrontCameraFlipped()) {
				degrees = (degrees + 180) % 360;
			}
			
			return degrees;
        } 
		else {
            // Back cameras add the angles: mounted at 90 with the device at 90 gives (90 + 90 +
            // 360) % 360 = 180.
            return (info.orientation + rotation + 360) % 360;
        }
	}
	
	/**
	 * Front cameras are mirrored, so the summed angle is negated: mounted at 270 with the screen
	 * at 0 gives 270, then (360 - 270) % 360 = 90. Back cameras subtract instead: mounted at 90
	 * with the screen at 0 gives 90.
	 */
	private int calculateDisplayOrientation(Camera.CameraInfo info, int degrees) {
		int result = 0;
		
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			if(VippieApplication.getInstance().isFrontCameraFlipped()) {
				degrees = 180 + degrees;
			}
			
			int currentOrientation = (info.orientation + degrees) % 360;			
			result = (360 - currentOrientation) % 360;  // compensate the mirror
        } 
		else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
		
		return result;
	}
	
	public int getCameraCount() {
		return Camera.getNumberOfCameras();
	}
	
	/**
	 * Each camera is opened in turn to read its parameters and is released in the finally block,
	 * so a camera held elsewhere makes open throw; any exception ends the scan and returns what
	 * was gathered so far, possibly an empty list.
	 */
	public ArrayList<CameraCapability> enumerateCapabilities() {
		ArrayList<CameraCapability> cameraCapabilities = new ArrayList<CameraCapability>();
		
		//Get supported capabilities
		try {
			for(int cameraId = 0; cameraId < getCameraCount(); cameraId++) {
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, cameraInfo);
				
				boolean cameraFront = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
				
				Camera camera = Camera.open(cameraId);
				try {
				Camera.Parameters params = camera.getParameters();
				
				List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
				if(null != previewSizes) {
					ArrayList<CameraCapability> filteredCapabilities = new ArrayList<CameraCapability>();
					
					for(Camera.Size size : previewSizes) {
						// Each size first gets 10 fps; these entries are used as they are only
						// when the camera reports no frame-rate list.
						CameraCapability capability = new CameraCapability(cameraId, cameraFront, size.width, size.height, 10, cameraInfo.orientation);
						filteredCapabilities.add(capability);
					}
					
					List<Integer> previewFrameRates = params.getSupportedPreviewFrameRates();
					if(null != previewFrameRates) {						
						// Otherwise the result is the cross product, e.g. 3 sizes and 2 rates give
						// 6 entries, each keeping the sensor mount angle as its orientation.
						for(CameraCapability capability : filteredCapabilities) {
							for(int fps : previewFrameRates) {
								CameraCapability cameraCapability = new CameraCapability(cameraId, cameraFront, 
										capability.width, capability.height, fps, capability.orientation);
								cameraCapabilities.add(cameraCapability);
							}
						}
					}
					else {
						cameraCapabilities.addAll(filteredCapabilities);
					}
				}
				
				} finally {
					camera.release();
				}
			}
		}
		catch (Exception e) {
			
		}
		
		return cameraCapabilities;
	}
	
	@Override
	public CameraCapability findBestCapability(List<CameraCapability> capabilities, CameraCapability current) {
		// Only entries whose front flag matches the request are considered; with a null or empty
		// list, or no match, the request object itself is returned.
		CameraCapability nice = current;
		int noCapabilities = capabilities == null ? 0 : capabilities.size();

		if (noCapabilities > 0) {

			int index = -1;
			int bestWidth = 0;
			int bestHeight = 0;
			int bestFps = 0;
			
			for (int i = 0; i < noCapabilities; ++i) {
				CameraCapability capability = capabilities.get(i);

				if (capability.front != nice.front) {
					continue;
				}
				
				int cameraWidthDiff = capability.width - nice.width;
				int cameraHeightDiff = capability.height - nice.height;
				int cameraFpsDiff = capability.fps - nice.fps;
				int bestWidthDiff = bestWidth - nice.width;
				int bestHeightDiff = bestHeight - nice.height;
				int bestFpsDiff = bestFps - nice.fps;
				
				// The running best starts at 0x0@0, so its diff is negative and the first matching
				// entry of nonzero height wins. A candidate replaces the best when its height is
				// at or above the target and no farther than the best, or when the best is below
				// the target and the candidate is not lower; equal height diffs fall through to
				// the same test on width, then on fps. Example: target 352x288@10 with 320x240@15,
				// 352x288@15 and 640x480@30 gives 240 beating the start, 288 (diff 0 <= 48)
				// replacing it, and 480 (diff 192 > 0) rejected, so 352x288@15 is chosen.
				if ((cameraHeightDiff >= 0 && cameraHeightDiff <= Math.abs(bestHeightDiff)) || (bestHeightDiff < 0 && cameraHeightDiff >= bestHeightDiff)) {
					if(cameraHeightDiff == bestHeightDiff) {
						if ((cameraWidthDiff >= 0 && cameraWidthDiff <= Math.abs(bestWidthDiff)) || (bestWidthDiff < 0 && cameraWidthDiff >= bestWidthDiff)) {
							if(cameraWidthDiff == bestWidthDiff) {
								// For equal sizes, a best below the target fps loses to any other
								// rate not lower than it, e.g. 15 beats 5 for target 10. Once the
								// best is at or above the target, only an exact size match with
								// fps between the target and the best replaces it, e.g. 12
								// replaces 15.
								if ((cameraFpsDiff >= 0 && cameraFpsDiff <= bestFpsDiff) || (bestFpsDiff < 0 && cameraFpsDiff >= bestFpsDiff)) {
									if(bestFpsDiff != cameraFpsDiff && bestFpsDiff < 0) {
										index = i;
										bestWidth = capability.width;
										bestHeight = capability.height;
										bestFps = capability.fps;
									}
									else if((capability.height == nice.height) && (capability.width == nice.width) && (capability.fps >= nice.fps)) {
										index = i;
										bestFps = capability.fps;
									}
								}
							}
							else {
								index = i;
								bestWidth = capability.width;
								bestHeight = capability.height;
								bestFps = capability.fps;
							}
						}
					}
					else {
						index = i;
						bestWidth = capability.width;
						bestHeight = capability.height;
						bestFps = capability.fps;
					}
				}
			}

			nice = index >= 0 ? capabilities.get(index) : nice;
		}
		
		return nice;
	}
	
	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.camera.CameraHelper#createCamera(android.view.SurfaceView, com.jalvatra.media.video.camera.CameraCapability)
	 */
	@Override
	public VippieCamera createCamera(SurfaceView view, CameraCapability capability) {
		// With no camera reported, a NoOpCamera is returned, so callers never get null.
		if(getCameraCount() > 0) {
			return new SurfaceCamera(view, this, capability);
		}
		return new NoOpCamera();
	}
	
	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.camera.CameraHelper#getCapabilities()
	 */
	@Override
	public List<CameraCapability> getCapabilities() {
		return enumerateCapabilities();
	}
	
	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.camera.CameraHelper#hasMultipleCameras()
	 */
	@Override
	public boolean hasMultipleCameras() {
		boolean result = false;
		
		if(getCameraCount() > 1) {
			result = true;
		}
		
		return result;
	}
	
	protected int getPreviewFormat() {
		return ImageFormat.NV21;
	}
	
	
	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.camera.CameraHelper#configureCamera(android.hardware.Camera, com.jalvatra.media.video.camera.CameraCapability)
	 */
	@Override
	public void configureCamera(Camera camera, CameraCapability capability) {
		Camera.Parameters params = camera.getParameters();
		
		// NV21 uses 12 bits per pixel; SurfaceCamera sizes its frame buffers on that.
		params.setPreviewFormat(getPreviewFormat());		
		params.setPreviewSize(capability.width, capability.height);
		params.setPreviewFrameRate(capability.fps);
		
		// Camera.setParameters throws a RuntimeException when the device rejects the size or rate;
		// SurfaceCamera.startRecording catches it.
		camera.setParameters(params);
	}
	
	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.camera.CameraHelper#openCamera(com.jalvatra.media.video.camera.CameraCapability)
	 */
	@Override
	public Camera openCamera(CameraCapability capability) {
		// A front request opens the first front-facing camera, or camera 0 if there is none; a
		// back request always opens camera 0.
		int currentCamera = findFrontCameraId(capability.front);
		
		// The chosen id is written back into the capability, which SurfaceCamera reads afterwards
		// for its orientation math.
		if(currentCamera != capability.cameraId) {
			capability.cameraId = currentCamera;
		}
		
		return Camera.open(currentCamera);
	}
	
	private int findFrontCameraId(boolean front) {
		if(front) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			int numCameras = Camera.getNumberOfCameras();
		    for (int i = 0; i < numCameras; i++) {
		    	Camera.getCameraInfo(i, info);
		    	if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		    		return i;
		    	}
		    }
		    return 0;
		}
		return 0;
	}
}
