package com.jalvatra.sip;

import android.view.SurfaceView;

import com.jalvatra.media.MediaBackend;
import com.jalvatra.media.MediaBackendFactory;
import com.jalvatra.media.video.frame.VideoRenderListener;
import com.jalvatra.settings.Settings;

import unique.packagename.VippieApplication;

/**
 * Class for MediaController wrappers. Class implements SipManagerListener and
 * configures the media backend when the SipManager is ready.
 * 
 */
public abstract class AbstractSipMediaManager implements
		ISipManager.SipManagerListener,
		VideoController {

	/**
	 * Null before attach() and after detach().
	 */
	protected ISipManager sipManager;
	protected MediaBackend mediaBackend;

	@Override
	public void setRenderListener(VideoRenderListener l) {
		if(mediaBackend!=null)
			mediaBackend.getVideo().setVideoRenderListener(l);
		else
			com.google.analytics.tracking.android.Log
					.w("AbstractSipMediaManager error setting VideoRendererListener, mMediaBackend is null");
	}

	@Override
	public void setPreviewSurface(SurfaceView surface) {
		if(mediaBackend!=null)
			mediaBackend.getVideo().setCameraPreview(surface);
		else
			com.google.analytics.tracking.android.Log
					.w("AbstractSipMediaManager error setting CameraPreview, mMediaBackend is null");
	}

	/**
	 * Requires attach() first, because mediaBackend is dereferenced without a null check.
	 */
	@Override
	public void startVideo() {
		mediaBackend.getVideo().switchCamera();
	}

	@Override
	public boolean isVideoActive() {
		return mediaBackend.getVideo().isCameraSwitchAvailable();
	}

	/**
	 * Dummy method.
	 */
	@Override
	public void onOpen(ISipManager sipManager) {

	}

	/**
	 * Configures MediaBackend wrapper.
	 */
	@Override
	public void onReady(ISipManager sipManger) {
		// The same STUN flag goes to both the network and the video settings.
		boolean useStun = VippieApplication.isStunEnabled();

		mediaBackend.getNetwork().setInternetConnectionInfo(useStun);

		Settings settings = VippieApplication.getSettings();
		// The front camera is chosen when getDefaultCamera() returns 2. getVideoFrameRate() supplies
		// the frame rate and getVideoBitRate() the bit rate.
		boolean defaultCameraFront = settings.getDefaultCamera() == 2;
		final Settings.IntPair videoSize = settings.getVideoSize();
		int frameRate = settings.getVideoFrameRate();
		int videoBitRate = settings.getVideoBitRate();

		mediaBackend.getVideo().setVideoSettings(videoSize.width, videoSize.height, frameRate, videoBitRate);
		mediaBackend.getVideo().setDefaultCamera(defaultCameraFront);
		mediaBackend.getVideo().setDefaultDeviceOrientation(true);
		mediaBackend.getVideo().setInternetConnectionType(useStun);

	}

	/**
	 * Dummy method.
	 */
	@Override
	public void onClose(ISipManager sipManager) {
	}

	/**
	 * Dummy method.
	 */
	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
	}

	/**
	 * Dummy method.
	 */
	@Override
	public void onRegistrationResult(ISipManager sipManager, int sipCode,
			int previousSipCode, String reason) {
	}

	/**
	 * Initializes MediaBackend wrapper and registers as SipManagerListener.
	 * 
	 * @param sipManager
	 *            a SipManager object
	 */
	protected void attach(ISipManager sipManager) {
		this.sipManager = sipManager;
		// The backend is created before this object registers as a listener, so onReady() always
		// finds a backend to configure.
		mediaBackend = MediaBackendFactory.create(VippieApplication.getContext());
		sipManager.addListener(this);
	}

	/**
	 * Disconnects MediaBackend wrapper and stops listening to the SipManager.
	 */
	protected void detach() {
		// The backend is not stopped here. Without a prior attach there is no listener to remove.
		if (sipManager != null) {
			sipManager.removeListener(this);
		}
		sipManager = null;
		mediaBackend = null;
	}

}
