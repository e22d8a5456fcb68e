/*
 * Drives local capture: it lists capabilities once, picks the closest to each request, and runs
 * camera start, stop and switch on one background thread so they happen in submission order.
 * Starting waits for a preview surface from CameraPreviewHolder, and the controller registers
 * itself as that holder's listener when no surface exists yet. Captured frames go to native code
 * only when the controller was built with a native capturer handle.
 */
package com.jalvatra.media.video.camera;

import android.view.SurfaceView;

import com.jalvatra.util.LogFacade;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VippieCameraController implements CameraPreviewHolder.CameraPreviewListener, VippieCameraListener {
	private CameraHelper mVippieCameraUtils = null;
	
	private List<CameraCapability> mCameraCapabilities = null;
	private CameraCapability mLastRequestedCapability = null;
	
	private VippieCamera mVippieCamera = null;
	private ExecutorService mExecutor = null;
	
	//Native Capturers
	private boolean mHasNativeCapturer = false;
	/**
	 * This native handle is passed back with each frame; it stays 0 when the controller is built
	 * without one.
	 */
	private long mNativeCapturer = 0;
	
	public VippieCameraController() {
		mHasNativeCapturer = false;
		init();
	}
	
	/**
	 * 
	 * @param nativeCapturer
	 */
	public VippieCameraController(long nativeCapturer) {
		LogFacade.verbose("VippieCameraController(): nativeCapturer:" + nativeCapturer);
		mNativeCapturer = nativeCapturer;
		mHasNativeCapturer = true;
		init();
	}
	
	private void init() {
		LogFacade.verbose("VippieCameraController(): init()");
		
		mVippieCameraUtils = new CameraApiL9();
		// Default request until startCapture: front camera, 352x288 at 10 fps, with id -1 until
		// openCamera resolves one.
		mLastRequestedCapability = new CameraCapability(-1 , true, 352, 288, 10, 270);
		// The list is read once here; every later request is matched against it.
		mCameraCapabilities = mVippieCameraUtils.getCapabilities();
		
		// A single thread runs tasks in submission order; in this class mVippieCamera is touched
		// only from tasks on it.
		mExecutor = Executors.newSingleThreadExecutor();
	}

	public synchronized void release() {
		LogFacade.verbose("VippieCameraController(): release()");
		// The stop is queued before shutdown, and shutdown still runs queued tasks, so the camera
		// is released; nulling the helper below makes any queued start skip.
		stopCapture();
		
		CameraPreviewHolder.getInstance().setListener(null);
		
		if(null != mExecutor) {
			mExecutor.shutdown();
			mExecutor = null;
		}
		mVippieCameraUtils = null;
		mLastRequestedCapability = null;
	}
	
	public synchronized void startCapture(boolean useFront, int width, int height, int fps) {
		LogFacade.verbose("VippieCameraController(): startCapture() useFront: " + useFront + " width: " +
				width + " height: " + height + " fps: " + fps);
		
		CameraCapability capability = new CameraCapability(-1, useFront, width, height, fps, -1);
		// When no entry matches the requested facing, the request itself is kept.
		mLastRequestedCapability = mVippieCameraUtils.findBestCapability(mCameraCapabilities, capability);
		
		final SurfaceView preview = CameraPreviewHolder.getInstance().getPreview();
		if(null != preview) {
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					handleStartCamera(preview);
				}
			});
		}
		else {
			// Registering replays state at once: with no preview this queues a stop, and a later
			// setPreview queues the start.
			CameraPreviewHolder.getInstance().setListener(this);
		}
	}
	
	public synchronized void stopCapture() {
		LogFacade.verbose("VippieCameraController(): stopCapture()");
		// Unregistering first means a preview arriving later does not restart capture.
		CameraPreviewHolder.getInstance().setListener(null);
		
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				handleStopCamera();
			}
		});
	}
	
	public synchronized void switchCamera() {
		LogFacade.verbose("VippieCameraController(): switchCamera()");
		
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					handleStopCamera();
					
					//Change camera
					mLastRequestedCapability.front = !mLastRequestedCapability.front;
					mLastRequestedCapability = mVippieCameraUtils.findBestCapability(mCameraCapabilities, mLastRequestedCapability);
					
					final SurfaceView preview = CameraPreviewHolder.getInstance().getPreview();
					if(null != preview) {
						handleStartCamera(preview);
					}
					else {
						CameraPreviewHolder.getInstance().setListener(VippieCameraController.this);
					}
				}
				catch (Exception e) {
					LogFacade.verbose("VippieCameraController(): switchCamera() failed: " + e);
					e.printStackTrace();
				}
			}
		});
	}
	
	protected void handleStartCamera(SurfaceView preview) {
		final CameraHelper utils;
		final CameraCapability capability;
		// The fields are read under the controller lock because this runs on the executor thread
		// while release may null them.
		synchronized (this) {
			utils = mVippieCameraUtils;
			capability = mLastRequestedCapability;
		}
		// A camera that is already running is left as it is; after release the helper is null and
		// nothing starts.
		if(null == mVippieCamera && null != utils) {
			mVippieCamera = utils.createCamera(preview, capability);
			// The listener is set before startRecording, which calls it without a null check.
			mVippieCamera.setListener(VippieCameraController.this);
			mVippieCamera.startRecording();
		}
	}
	
	private void handleStopCamera() {
		if(null != mVippieCamera) {
			mVippieCamera.stopRecording();
			mVippieCamera.release();
			mVippieCamera = null;
		}
	}
	
	/**
	 * @return - switch available or not
	 */
	public synchronized boolean isCameraSwitchAvailable() {
		LogFacade.verbose("VippieCameraController(): isCameraSwitchAvailable: " + mVippieCameraUtils.hasMultipleCameras());
		return mVippieCameraUtils.hasMultipleCameras();
	}

	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.camera.VippieCameraListener#onCameraRecordingStarted(com.jalvatra.media.video.camera.VippieCamera)
	 */
	@Override
	public void onCameraRecordingStarted(VippieCamera vippieCamera) {
		
	}

	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.camera.VippieCameraListener#onCameraRecordingStopped(com.jalvatra.media.video.camera.VippieCamera)
	 */
	@Override
	public void onCameraRecordingStopped(VippieCamera vippieCamera) {
		
	}

	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.camera.VippieCameraListener#onCapturedFrame(com.jalvatra.media.video.camera.VippieCamera, byte[], int, int, int)
	 */
	@Override
	public void onCapturedFrame(VippieCamera vippieCamera, byte[] frame, int width, int height, int orientation) {
		if(mHasNativeCapturer) {
			// The length is passed next to the raw array handed to native code.
			ProvideCameraFrame(frame, frame.length, width, height, orientation, mNativeCapturer);
		}
	}

	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.camera.CameraPreviewHolder.CameraPreviewListener#onCameraPreviewProvided(android.view.SurfaceView)
	 */
	@Override
	public void onCameraPreviewProvided(final SurfaceView preview) {
		LogFacade.verbose("VippieCameraController: onCameraPreviewProvided() preview: " + preview);
		// Queuing the start keeps it ordered after any stop already submitted.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				handleStartCamera(preview);
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.camera.CameraPreviewHolder.CameraPreviewListener#onCameraPreviewDisabled()
	 */
	@Override
	public void onCameraPreviewDisabled() {
		LogFacade.verbose("VippieCameraController(): onCameraPreviewDisabled()");
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				handleStopCamera();
			}
		});
	}

	private native void ProvideCameraFrame(byte[] buffer, int length, int width, int height, int orientation, long nativeCapturer);

}
