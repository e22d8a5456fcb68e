/*
 * Runs a live preview of one android.hardware.Camera on a SurfaceView and hands each preview
 * frame, with its rotation, to a VippieCameraListener. The constructor opens the camera and starts
 * tracking device orientation; startRecording configures the device, queues three reusable buffers
 * and starts the preview; stopRecording halts it; release frees everything. startRecording,
 * stopRecording and setListener share a lock, while the sensor callback updates the frame
 * orientation that the preview callback reads.
 */
package com.jalvatra.media.video.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalvatra.util.LogFacade;

public class SurfaceCamera implements SurfaceHolder.Callback, VippieCamera {
	protected CameraCapability capability = null;
	protected Context context = null;
	protected Camera camera = null;
	
	protected SurfaceView preview = null;
	
	private CameraHelper cameraHelper = null;
	private OrientationEventListener orientationListener = null;
	private VippieCameraListener listener = null;
	
	private int frameBufferSize = 0;
	private boolean recording = false;
	
	/**
	 * All angles are in degrees: displayOrientation rotates the on-screen preview,
	 * frameOrientation is sent with each frame, and deviceOrientation is the last snapped sensor
	 * reading.
	 */
	private int defaultRotation = 0;
	private int displayOrientation = 0;
	private int frameOrientation = 0;
	private int deviceOrientation = 0;
	
	private final Object lock = new Object();
	
	protected SurfaceCamera(SurfaceView preview, CameraHelper cameraHelper, CameraCapability capability) {
		this.preview = preview;
		this.context = preview.getContext();
		this.capability = capability;
		this.cameraHelper = cameraHelper;
		
		// The surface callbacks attach the preview display when the surface is created and detach
		// it when the surface is destroyed.
		this.preview.getHolder().addCallback(this);
		// The camera is held from here until release. An open failure is logged and leaves
		// camera null.
		open();
	}
	
	protected void open() {
		try {
			LogFacade.verbose("VippieCamera: open()");
			
			//Get current screen orientation.
			defaultRotation = detectDefaultRotation();
			
			//Calculate initial frame orientation.
			frameOrientation = (-defaultRotation + 360) % 360;
			
			//Keep track of device orientation.
			orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
				@Override
				public void onOrientationChanged(int orientation) {
					// Readings snap to 0, 90 or 270 only inside 15-degree windows; anything else,
					// including readings near 180, keeps the previous value, and -1 (orientation
					// unknown) is ignored.
					int newDeviceOrientation = deviceOrientation;
					
					if (orientation < 0) {
						return;
					}
					else if (orientation > 345 || orientation < 15) {
						newDeviceOrientation = 0;
					}
					else if (orientation > 75 && orientation < 105) {
						newDeviceOrientation = 90;
					}
					else if (orientation > 255 && orientation < 285) {
						newDeviceOrientation = 270;
					}
					
					if(newDeviceOrientation != deviceOrientation) {
						deviceOrientation = newDeviceOrientation;
						
						//One more time adjust the frame orientation on device orientation change.
						frameOrientation = cameraHelper.getFrameOrientation(capability.cameraId, deviceOrientation);
					}
				}
			};
			
			//If we have acc on device.
			if (orientationListener.canDetectOrientation()) {
				orientationListener.enable();
			}
			
			// This also sets capability.cameraId to the opened device. Any exception in this
			// method, including a context that is not an Activity, is only logged and leaves
			// camera null.
			camera = cameraHelper.openCamera(capability);
		} 
		catch (Exception e) {
			LogFacade.verbose(e);
		}
	}

	@Override
	public void release() {
		LogFacade.verbose("VippieCamera: release()");
		// Stopping first removes the preview callbacks before the camera is released.
		stopRecording();

		if(null != orientationListener) {
			orientationListener.disable();
			orientationListener = null;
		}
		
		this.preview.getHolder().removeCallback(this);
		this.preview = null;
		
		if(null != camera) {
			camera.release();
			camera = null;
		}
		
		listener = null;
	}
	
	private int detectDefaultRotation() {
		LogFacade.verbose("VippieCamera: detectDefaultScreenRotation()");
		
		// The context must be an Activity; the cast fails otherwise.
		switch (((Activity)context).getWindowManager().getDefaultDisplay().getRotation()) {        
			case Surface.ROTATION_0: return 0;
			case Surface.ROTATION_90: return 90;
			case Surface.ROTATION_180: return 180;
			case Surface.ROTATION_270: return 270;
		}
		
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.camera.VippieCamera#setListener(com.jalvatra.media.video.camera.VippieCameraListener)
	 */
	@Override
	public void setListener(VippieCameraListener listener) {
		synchronized (lock) {
			LogFacade.verbose("VippieCamera: setVippieCameraListener(): " + listener);
			this.listener = listener;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.camera.VippieCamera#startRecording()
	 */
	@Override
	public void startRecording() {
		synchronized (lock) {
			LogFacade.verbose("VippieCamera: startRecording(), started: " + recording);
			
			// A second call while recording does nothing.
			if(recording) {
				return;
			}
			
			try {
				// Parameters are set before the preview starts; on any failure below, the
				// exception is logged and recording stays false.
				cameraHelper.configureCamera(camera, capability);
				
				int rotation = ((Activity)context).getWindowManager().getDefaultDisplay().getRotation();
				
				//Calculate display frame orientation
				displayOrientation = cameraHelper.getDisplayOrientation(capability.cameraId, rotation);
				
				//Re-calculate frame orientation
				frameOrientation = cameraHelper.getFrameOrientation(capability.cameraId, deviceOrientation);
				
				//Set display orientation
				camera.setDisplayOrientation(displayOrientation);
				
				// NV21 takes 12 bits per pixel, so 352x288 needs 352*288*12/8 = 152064 bytes; with
				// three buffers the camera can fill one while others are still being handled.
				frameBufferSize = capability.width * capability.height * 12/8;
				camera.addCallbackBuffer(new byte[frameBufferSize]);
				camera.addCallbackBuffer(new byte[frameBufferSize]);
				camera.addCallbackBuffer(new byte[frameBufferSize]);
				
				camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
					@Override
					public void onPreviewFrame(byte[] data, Camera camera1) {
						// Frames that arrive after stopRecording cleared the flag are not
						// delivered, but the buffer is still returned.
						if(recording) {
							try {
								listener.onCapturedFrame(SurfaceCamera.this, data, capability.width, capability.height, frameOrientation);
							}
							catch (Exception exc) {
								LogFacade.verbose(exc);
							}
						}
						// The buffer must go back to the camera: with buffered callbacks the
						// camera drops frames once every queued buffer is in use.
						camera.addCallbackBuffer(data);
					}
				});
				
				//Start
				camera.setPreviewDisplay(preview.getHolder());
				camera.startPreview();
				
				recording = true;
				
				// The listener must already be set; it is called here and in the frame callback
				// without a null check.
				listener.onCameraRecordingStarted(this);
			}
			catch (Exception e) {
				LogFacade.verbose(e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.camera.VippieCamera#stopRecording()
	 */
	@Override
	public void stopRecording() {
		synchronized (lock) {
			try {
				LogFacade.verbose("VippieCamera: stopRecording(), started: " + recording);
				
				if(!recording) {
					return;
				}
				
				// Errors in this method are swallowed, so if stopPreview throws, recording stays
				// true.
				camera.stopPreview();
				
				camera.setErrorCallback(null);
				camera.setPreviewCallback(null);
				// This clears the buffered preview callback set in startRecording, along with the
				// error and plain callbacks.
				camera.setPreviewCallbackWithBuffer(null);
				
				recording = false;
				
				listener.onCameraRecordingStopped(this);
			}
			catch (Exception e) {
				
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
	 */
	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview size comes from the capability, so surface size changes are only logged.
		LogFacade.verbose("VippieCamera: surfaceChanged ignored: " + format + ": " +  width + "x" + height);
	}

	/* (non-Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
	 */
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		// This method and surfaceDestroyed synchronize on the instance, not on lock. When the
		// surface is created or recreated, the camera is pointed at it.
		LogFacade.verbose("VippieCamera: surfaceCreated");
		
		//Null checking
		if(null == camera) {
			return;
		}
		
		try {
			camera.setPreviewDisplay(holder);
		}
		catch (Exception e) {
			LogFacade.verbose(e);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
	 */
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		LogFacade.verbose("VippieCamera: surfaceDestroyed");
		
		//Null checking
		if(null == camera) {
			return;
		}
		
		try {
			// The camera is detached before the surface goes away; a failure here is ignored.
			camera.setPreviewDisplay(null);
		}
		catch (Exception e) {
			
		}
	}
}
